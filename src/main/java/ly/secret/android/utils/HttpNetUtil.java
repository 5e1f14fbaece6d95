/*
 * Holds the chat endpoint URLs and builds xUtils RequestParams that carry the session id header
 * when someone is signed in.
 */
package ly.secret.android.utils;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.net.SecretSoul;

/**
 * The chat calls made with HttpUtils: their URLs on the API server (from the server-address
 * setting) and their request params.
 */
public class HttpNetUtil {
    /**
     * These are computed once, when the class loads, so a server address changed later is not
     * picked up here.
     */
    public static final String URL_DEAL_CHAT = SecretSoul.getApiBaseUrl() + "/_/deal-chat";
    public static final String URL_DELETE_CHAT = SecretSoul.getApiBaseUrl() + "/_/delete-chat";
    public static final String URL_GET_CHATS = SecretSoul.getApiBaseUrl() + "/_/get-chats";

    /**
     * Params carrying the session. The chat bodies have no "Headers" of their own, so it goes as
     * an HTTP header.
     */
    public static RequestParams getRequestParams(Context context) {
        RequestParams params = new RequestParams();
        SlyAccountManager accountManager = SlyAccountManager.getInstance(context);
        // When signed out, the params carry no session header at all.
        if (accountManager.isLoggedIn()) {
            params.addHeader("X-Whispr-Sid", accountManager.getSid());
        }
        return params;
    }
}
