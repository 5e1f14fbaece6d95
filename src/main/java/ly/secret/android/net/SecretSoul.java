/*
 * Process-wide holder of the API client. getInstance keeps one instance bound to the application
 * context. getClient builds a Retrofit-backed SecretClient lazily and rebuilds it whenever the
 * base URL property differs from the URL the current client was built for. The adapter decodes
 * with the app's shared Gson, and each client starts with an empty interceptor list.
 */
package ly.secret.android.net;

import android.content.Context;

import java.util.ArrayList;

import ly.secret.android.api.SecretClient;
import ly.secret.android.api.SecretClientInterface;
import ly.secret.android.api.SecretService;
import ly.secret.android.utils.Util;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Holds the API client. The API base URL is a setting: the system property
 * "secret.api.url", default http://localhost:8080 (this machine). Every server address of the
 * app derives from getApiBaseUrl().
 */
public class SecretSoul {

    public static final String API_BASE_URL_PROPERTY = "secret.api.url";
    public static final String DEFAULT_API_BASE_URL = "http://localhost:8080";

    private static SecretSoul instance;

    private final Context context;
    private SecretClientInterface client;
    private String clientBaseUrl;

    private SecretSoul(Context context) {
        this.context = context;
    }

    public static synchronized SecretSoul getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context means the singleton never holds on to the
            // Activity or Service that first asked for it.
            instance = new SecretSoul(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The API base URL, e.g. http://localhost:8080; requests go to <base>/_/<name>.
     */
    public static String getApiBaseUrl() {
        // The property is read on every call, so a changed value takes effect at the next
        // getClient.
        return System.getProperty(API_BASE_URL_PROPERTY, DEFAULT_API_BASE_URL);
    }

    /**
     * The client for the current base URL; a new one is built when the setting has changed.
     */
    public synchronized SecretClientInterface getClient() {
        String baseUrl = getApiBaseUrl();
        // Comparing against the URL the client was built with lets the setting change at runtime;
        // both checks run under the instance lock, so concurrent callers never build two clients.
        if (client == null || !baseUrl.equals(clientBaseUrl)) {
            SecretService service = new RestAdapter.Builder()
                    .setEndpoint(baseUrl)
                    .setConverter(new GsonConverter(Util.getGson()))
                    .build()
                    .create(SecretService.class);
            client = new SecretClient(service, new ArrayList<ResponseInterceptor>(), context);
            clientBaseUrl = baseUrl;
        }
        return client;
    }
}
