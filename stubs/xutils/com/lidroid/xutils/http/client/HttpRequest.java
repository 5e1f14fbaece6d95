/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.client.HttpRequest (the library is not
 * available here): only its HttpMethod names, which HttpUtils.send takes.
 */
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    /**
     * Only GET and POST; xUtils lists more.
     */
    public enum HttpMethod {
        GET, POST
    }
}
