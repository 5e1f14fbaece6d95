/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams (the library is not available
 * here): the HTTP headers and the body entity of one HttpUtils request.
 */
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<Header> headers = new ArrayList<Header>();
    private HttpEntity bodyEntity;

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    /**
     * Returns only the set entity; xUtils builds one from body parameters when none is set.
     */
    public HttpEntity getEntity() {
        return bodyEntity;
    }
}
