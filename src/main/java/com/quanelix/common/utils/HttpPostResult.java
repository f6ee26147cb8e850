/*
 * Pairs an HTTP status code with the plain-text response body; both are fixed at construction and
 * only readable afterward.
 */
package com.quanelix.common.utils;

public class HttpPostResult {
    private int mHttpStatusCode;
    private String mResponseString;

    public HttpPostResult(int httpStatusCode, String responseString) {
        mHttpStatusCode = httpStatusCode;
        mResponseString = responseString;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    /**
     * Response string from server, plain text.
     */
    public String getReponseString() {
        return mResponseString;
    }
}
