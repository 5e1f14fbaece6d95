/*
 * Stand-in for xUtils 2's com.lidroid.xutils.HttpUtils (the library is not available here): sends
 * one request on a background thread and calls its callback on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * send returns nothing and never calls onLoading, unlike xUtils 2, where send returns an
 * HttpHandler that can cancel the request and progress is reported through onLoading.
 */
public class HttpUtils {

    /**
     * Sends the params' body entity (with its content type, unless a header sets one) and headers
     * to the url. The body of the reply is the String result: onSuccess for a 2xx status,
     * onFailure for any other status or an I/O error.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(final HttpRequest.HttpMethod method, final String url,
            final RequestParams params, final RequestCallBack<T> callBack) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callBack.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    HttpEntity entity = params.getEntity();
                    if (entity != null && entity.getContentType() != null) {
                        conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    }
                    for (Header header : params.getHeaders()) {
                        conn.setRequestProperty(header.getName(), header.getValue());
                    }
                    if (entity != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        entity.writeTo(out);
                        out.close();
                    }
                    final int status = conn.getResponseCode();
                    final String message = conn.getResponseMessage();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    conn.disconnect();
                    final String result = body.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status / 100 == 2) {
                                callBack.onSuccess(new ResponseInfo<T>((T) result, status));
                            } else {
                                callBack.onFailure(new HttpException(status + " " + message), message);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e), e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
