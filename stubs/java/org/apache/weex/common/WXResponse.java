// Stand-in for the Weex SDK's HTTP response (not served by any registry): the fields an HTTP adapter fills.
package org.apache.weex.common;

public class WXResponse {

    public String statusCode;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
}
