/*
 * Hook into the API client's results, called once per request with either the decoded result and
 * the raw response, or the Retrofit error.
 */
package ly.secret.android.net;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sees every API result before the caller's callback (SecretClient.InterceptingCallback).
 */
public interface ResponseInterceptor {

    /**
     * result is the value the caller will get.
     */
    void success(Object result, Response response);

    void failure(RetrofitError error);
}
