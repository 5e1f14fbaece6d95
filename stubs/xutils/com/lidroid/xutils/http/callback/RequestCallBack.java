/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.callback.RequestCallBack (the library is not
 * available here): the main-thread callbacks of one HttpUtils request.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Lacks xUtils's onCancelled callback.
 */
public abstract class RequestCallBack<T> {

    /** Before the request is sent. */
    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    /** A 2xx reply. */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /** Any other reply, or no reply. */
    public abstract void onFailure(HttpException error, String msg);
}
