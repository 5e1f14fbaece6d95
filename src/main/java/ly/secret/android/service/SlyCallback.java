/*
 * Retrofit callback base that turns one response into a result Bundle. success records the status
 * and the body's error message, then runs onSuccess before notifying the listener. failure goes
 * through onFailure, which records the status and a title and then notifies. Subclasses add their
 * own result extras in onSuccess, before the listener sees them.
 */
package ly.secret.android.service;

import android.os.Bundle;

import ly.secret.android.api.SecretService;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit callback of one SlyService action. It puts the HTTP status in "e_s_c" (0 when no
 * response came) and a title in "e_r_p", lets onSuccess or onFailure fill the extras, then hands
 * them to the listener, which may be null.
 */
public abstract class SlyCallback<T extends SecretService.SlyResponse> implements Callback<T> {
    protected final Bundle extras;
    private final SlyService$OnCompleteListener listener;

    public SlyCallback(Bundle extras, SlyService$OnCompleteListener listener) {
        this.extras = extras;
        this.listener = listener;
    }

    public void onSuccess(SecretService.SlyResponse body, Response response) {
    }

    public void onFailure(RetrofitError e) {
        Response response = e.getResponse();
        // A network or conversion error comes with no response, so status 0 marks it.
        extras.putInt("e_s_c", response != null ? response.getStatus() : 0);
        String title = e.getMessage();
        // Only an HTTP error carries a server body worth parsing; for other kinds the title stays
        // the exception message.
        if (e.getKind() == RetrofitError.Kind.HTTP) {
            try {
                SecretService.SlyResponse body = (SecretService.SlyResponse) e.getBodyAs(SecretService.SlyResponse.class);
                if (body != null && body.getErrorMessage() != null) {
                    title = body.getErrorMessage();
                }
            } catch (RuntimeException ignored) {
                // a body that is not JSON keeps the error's own message
            }
        }
        extras.putString("e_r_p", title);
        complete();
    }

    @Override
    public void success(T t, Response response) {
        extras.putInt("e_s_c", response.getStatus());
        if (t != null) {
            // The body's own error message is recorded even on success, and it may be null.
            extras.putString("e_r_p", t.getErrorMessage());
        }
        // onSuccess runs before complete, so any extras it adds reach the listener.
        onSuccess(t, response);
        complete();
    }

    @Override
    public void failure(RetrofitError e) {
        onFailure(e);
    }

    private void complete() {
        if (listener != null) {
            listener.onComplete(extras);
        }
    }
}
