/*
 * Holds the server's reply: an error number, its text and a data string. The getters turn null
 * text into an empty string, and isSuccess is true only for errNo 0.
 */
package com.wellebex.hllog;


public class HttpResponse {

    public int errNo;

    public String errInfo;

    public String data;

    public HttpResponse(int errNo, String errInfo, String data) {
        this.errNo = errNo;
        this.errInfo = errInfo;
        this.data = data;
    }

    public String getData() {
        return data == null ? "" : data;
    }

    public String getErrInfo() {
        return errInfo == null ? "" : errInfo;
    }

    public int getErrNo() {
        return errNo;
    }

    public boolean isSuccess() {
        return errNo == 0;
    }
}
