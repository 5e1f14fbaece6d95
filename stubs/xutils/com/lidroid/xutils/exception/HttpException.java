/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException (the library is not
 * available here): what a failed HttpUtils request hands to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

/**
 * No status code here, unlike xUtils's getExceptionCode.
 */
public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
