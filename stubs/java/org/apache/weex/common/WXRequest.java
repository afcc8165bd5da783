// Stand-in for the Weex SDK's HTTP request (not served by any registry): the fields an HTTP adapter reads.
package org.apache.weex.common;

import java.util.Map;

public class WXRequest {

    /** Request headers. */
    public Map<String, String> paramMap;
    public String url;
    public String method;
    public String body;
    public int timeoutMs = 3000;
}
