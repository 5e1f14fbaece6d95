package ly.secret.android.net;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sees every API result before the caller's callback (SecretClient.InterceptingCallback).
 */
public interface ResponseInterceptor {

    /**
     * success(): result is the value the caller will get.
     */
    void a(Object result, Response response);

    /**
     * failure()
     */
    void a(RetrofitError error);
}
