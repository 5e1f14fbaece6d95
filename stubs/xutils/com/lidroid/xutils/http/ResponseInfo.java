/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseInfo (the library is not available
 * here): the status and body of a successful HttpUtils request.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
