/*
 * Adapts the app's calls to a SecretService whose methods take a request object and a Retrofit
 * callback. Each public method builds a request, fills it from its arguments and issues one
 * service call; the requests of SecretService's own types are also built with the stored Context.
 * Each service call's callback goes through two wrappers made by transformAndIntercept. The outer
 * wrapper converts the response value and, on an HTTP 401 failure, clears the stored user through
 * CnConfig. The inner wrapper runs every registered ResponseInterceptor before handing the result
 * to the caller's callback. Only stream(Callback) changes the value, reducing a feed response to
 * its posts; the others pass it through unchanged.
 */
package ly.secret.android.api;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import ly.secret.android.chat.model.ChatFriendObjDB;
import ly.secret.android.chat.model.RequestBlockChat;
import ly.secret.android.chat.model.RequestGetChatMsg;
import ly.secret.android.chat.model.RequestMarkChat;
import ly.secret.android.chat.model.RequestNotifyChat;
import ly.secret.android.chat.model.RequestSendChatMsg;
import ly.secret.android.chat.model.RequestStartChat;
import ly.secret.android.chat.model.ResponseBlockChat;
import ly.secret.android.chat.model.ResponseGetChat;
import ly.secret.android.chat.model.ResponseMarkChat;
import ly.secret.android.chat.model.ResponseNotifyChat;
import ly.secret.android.chat.model.ResponseSendChat;
import ly.secret.android.chat.model.ResponseStartChat;
import ly.secret.android.china.CnConfig;
import com.google.common.io.Files;
import com.google.common.base.Function;
import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.SecretPost;
import ly.secret.android.net.ResponseInterceptor;
import ly.secret.android.utils.BuildUtil;
import ly.secret.android.utils.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps no per-call state. The three fields are set once in the constructor, and each call's
 * outcome reaches its caller only through the callback passed to that call.
 */
public class SecretClient implements SecretClientInterface {
    /**
     * Package-visible so that InterceptingCallback can read it through its client reference. It is
     * iterated in list order on every success and failure, so the order of this list is the order
     * in which interceptors run.
     */
    final List<? extends ResponseInterceptor> mResponseInterceptors;
    /**
     * Target of every call made here. This class only builds requests and wraps callbacks; sending
     * them is left to this service.
     */
    private final SecretService mService;
    /**
     * Passed into the constructor of each SecretService request type. The chat requests near the
     * end are built without it.
     */
    private final Context mContext;

    /**
     * Runs interceptors after the value has been transformed, so for stream(Callback) they receive
     * the posts list rather than the whole feed response. It holds the client itself rather than
     * the interceptor list, so mResponseInterceptors is read when each callback fires.
     */
    @SuppressWarnings("UnusedDeclaration")
    static class InterceptingCallback<T> implements Callback<T> {
        private final Callback<T> next;
        private final SecretClient client;

        InterceptingCallback(SecretClient client, Callback<T> next) {
            this.client = client;
            this.next = next;
        }

        /**
         * Each interceptor runs inside its own try, so one that throws is logged and skipped. For
         * example, with two interceptors where the first throws, the second still sees the value
         * and next.success still runs.
         */
        @Override
        public void success(T t, Response response) {
            for (ResponseInterceptor interceptor : client.mResponseInterceptors) {
                try {
                    Log.e("ResponseInterceptor", "running success() for interceptor: " + interceptor.getClass());
                    interceptor.success(t, response);
                } catch (Throwable e) {
                    Log.d("ResponseInterceptor", "Exception running success() for interceptor: " + interceptor.getClass(), e);
                }
            }

            // The caller's callback runs only after all interceptors have finished, so any state
            // they update from the response is already in place when it runs.
            next.success(t, response);
        }

        /**
         * Mirrors success(): each guarded interceptor sees the error first, then the caller does.
         * When this is reached through transformCallback, any 401 user clearing has already
         * happened before these interceptors run.
         */
        @Override
        public void failure(RetrofitError retrofitError) {
            for (ResponseInterceptor interceptor : client.mResponseInterceptors) {
                try {
                    interceptor.failure(retrofitError);
                } catch (Throwable e) {
                    Log.d("ResponseInterceptor", "Exception running failure() for interceptor: " + interceptor.getClass(), e);
                }
            }

            next.failure(retrofitError);
        }
    }

    /**
     * Builds the two-layer chain for one call. Retrofit calls the outer layer with the raw value
     * of type A; f turns it into R, then InterceptingCallback runs the interceptors on R and calls
     * next. A failure goes through the 401 check first, then the interceptors, then next.
     */
    private <A, R> Callback<A> transformAndIntercept(Function<A, R> f, Callback<R> next) {
        return transformCallback(f, new InterceptingCallback<R>(this, next));
    }

    /**
     * Keeps the reference to the given interceptor list rather than a copy. Both callback loops
     * iterate it, so it must not be null by the time a response arrives.
     */
    public SecretClient(SecretService service, List<? extends ResponseInterceptor> responseInterceptors, Context context) {
        mService = service;
        mResponseInterceptors = responseInterceptors;
        mContext = context;
    }

    @Override
    public void auth(Callback<SecretService.AuthResponse> cb) {
        // AuthRequest takes everything it sends from the Context; no other argument goes into it.
        // The identity function leaves the response as delivered.
        mService.auth(new SecretService.AuthRequest(mContext),
                transformAndIntercept(new Function<SecretService.AuthResponse, SecretService.AuthResponse>() {
                    @Override
                    public SecretService.AuthResponse apply(SecretService.AuthResponse val) {
                        return val;
                    }}, cb));
    }

    @Override
    public void tickle(String pushToken, ClientLocation location, String deviceId, Callback<SecretService.TickleResponse> cb) {
        // Combines the push token, the location, the device identifier and the build channel from
        // BuildUtil into a single request.
        SecretService.TickleRequest r = new SecretService.TickleRequest(mContext);
        r.setGcmDeviceToken(pushToken);
        r.setLocation(location);

        // The language pair is fixed here, not taken from arguments: every tickle sends matched
        // "en" and preferred "zh". These setters run after the constructor, so they override any
        // values it may have set.
        r.setMatchedLanguage("en");
        r.setPreferredLanguage("zh");
        
        r.setDeviceIdentifier(deviceId);
        r.setChannel(BuildUtil.channel);

        mService.tickle(r,
                transformAndIntercept(new Function<SecretService.TickleResponse, SecretService.TickleResponse>() {
                    @Override
                    public SecretService.TickleResponse apply(SecretService.TickleResponse val) {
                        return val;
                    }}, cb));
    }

    @Override
    public void stream_ready(String statusId, Callback<SecretService.StreamReadyResponse> cb) {
        // The status id of a contacts upload goes into StatusId for this request, not Id.
        SecretService.StreamReadyRequest r = new SecretService.StreamReadyRequest(mContext);
        r.StatusId = statusId;
        mService.stream_ready(r,
                transformAndIntercept(new Function<SecretService.StreamReadyResponse, SecretService.StreamReadyResponse>() {
                    @Override
                    public SecretService.StreamReadyResponse apply(SecretService.StreamReadyResponse val) {
                        return val;
                    }}, cb));
    }

    @Override
    public void login(String login, String password, ClientLocation location, String countryCode, String lang, String installId, String deviceId, Callback<SecretService.LoginResponse> cb) {
        // Copies the login, password, country code, location, language, install id and device id
        // into the request unchecked; a null argument simply becomes a null field.
        SecretService.LoginRequest r = new SecretService.LoginRequest(mContext);
        r.Login = login;
        r.Password = password;
        r.SelectedCountryCode = countryCode;
        r.Location = location;
        r.PreferredLanguage = lang;
        r.InstallId = installId;
        r.DeviceId = deviceId;
        mService.login(r,
                transformAndIntercept(new Function<SecretService.LoginResponse, SecretService.LoginResponse>() {
                    @Override
                    public SecretService.LoginResponse apply(SecretService.LoginResponse val) {
                        return val;
                    }
                }, cb));
    }

    @Override
    public void logout(String apnsToken, Callback<SecretService.LogoutResponse> cb) {
        // Whatever token the caller passes is sent under ApnsDeviceToken. It is the only field set
        // on top of what the Context supplies.
        SecretService.LogoutRequest r = new SecretService.LogoutRequest(mContext);
        r.ApnsDeviceToken = apnsToken;
        mService.logout(r,
                transformAndIntercept(new Function<SecretService.LogoutResponse, SecretService.LogoutResponse>() {
                    @Override
                    public SecretService.LogoutResponse apply(SecretService.LogoutResponse val) {
                        return val;
                    }
                }, cb));
    }

    @Override
    public void signup(String email, String phoneNumber, String password, ClientLocation location, String countryCode, String lang, String installId, String deviceId, Callback<SecretService.SignupResponse> cb) {
        // Both email and phone number are sent. Nothing here checks that either one is set or well
        // formed.
        SecretService.SignupRequest r = new SecretService.SignupRequest(mContext);
        r.Email = email;
        r.PhoneNumber = phoneNumber;
        r.Password = password;
        r.Location = location;
        r.SelectedCountryCode = countryCode;
        r.PreferredLanguage = lang;
        r.InstallId = installId;
        r.DeviceId = deviceId;
        mService.signup(r,
                transformAndIntercept(new Function<SecretService.SignupResponse, SecretService.SignupResponse>() {
                            @Override
                            public SecretService.SignupResponse apply(SecretService.SignupResponse val) {
                                return val;
                            }
                        }, cb));
    }

    @Override
    public void forgot_password(String login, Callback<SecretService.RequestPasswordChangeResponse> cb) {
        // The single login string goes into Login, the same field name that login() uses for its
        // first argument.
        SecretService.RequestPasswordChangeRequest r = new SecretService.RequestPasswordChangeRequest(mContext);
        r.Login = login;
        mService.forgot_password(r,
                transformAndIntercept(new Function<SecretService.RequestPasswordChangeResponse, SecretService.RequestPasswordChangeResponse>() {
                            @Override
                            public SecretService.RequestPasswordChangeResponse apply(SecretService.RequestPasswordChangeResponse val) {
                                return val;
                            }
                        }, cb));
    }

    @Override
    public void fb_login_request(String accessToken, String userId, boolean connect, long expiry, String preferredLanguage, String selectedCountryCode, String source, String installId, String deviceId, Callback<SecretService.FbLoginResponse> cb) {
        // The arguments arrive in SlyService's order: token, Facebook id, connect flag, expiry,
        // language, country code, source, then the install id and device id as login passes them.
        SecretService.FbLoginRequest r = new SecretService.FbLoginRequest(mContext);
        r.accessToken = accessToken;
        r.userId = userId;
        r.connect = connect;
        r.expiry = expiry;
        r.preferredLanguage = preferredLanguage;
        r.selectedCountryCode = selectedCountryCode;
        r.source = source;
        r.installId = installId;
        r.deviceId = deviceId;
        // The service method called is fb_login, not fb_login_request. The boolean connect and the
        // long expiry are passed through without conversion.
        mService.fb_login(r,
                transformAndIntercept(new Function<SecretService.FbLoginResponse, SecretService.FbLoginResponse>() {
                    @Override
                    public SecretService.FbLoginResponse apply(SecretService.FbLoginResponse val) {
                        return val;
                    }
                }, cb));
    }

    @Override
    public void post(PendingSecretPost post, Callback<SecretService.PostResponse> cb) {

        // Logs the whole pending post through its toString() before any field is read, so this log
        // line appears even when the image read below fails.
        Log.d("debug",post.toString());

        SecretService.PostRequest r = new SecretService.PostRequest(mContext);
        // Fields shared by every post are set first; the image fields depend on which of the
        // branches below applies.
        r.ClientId = post.getClientId();
        r.Message = post.message;
        // HasImage comes from getImageSelected(), which is a separate call from the hasImage()
        // test below that decides whether image bytes are read.
        r.HasImage = post.getImageSelected();
        r.Den = post.isDen();
        r.PollType = post.pollType;
        r.Faces = post.faces;
        r.ImageType = post.getImageTypeString();
        r.ImageId = post.imageId;
        // An image that is already uploaded wins: with a CDN URL present, the local file is not
        // read even if hasImage() is true, and ImageData is cleared so only the URL is sent. With
        // no URL and no image, neither field is touched, and both keep whatever PostRequest starts
        // with.
        if(post.getClientImageCdnUrl() !=null) {
            r.ClientImageCdnUrl = post.getClientImageCdnUrl();
            r.ImageData = null;
            Log.d("Upload_Type", "CDN URL");
        } else if (post.hasImage()){
            r.ClientImageCdnUrl = null;

            Log.d("Upload_Type", "Image Data");
            // The pending Uri must have a path that names a readable local file. Only the Uri's
            // path part is used to build the File.
            Uri uri = post.getPendingUri();
            File file = new File(uri.getPath());

            try {
                // Every 3 bytes of the file become 4 Base64 characters, so a 3,000-byte image
                // yields 4,000 characters. Base64.DEFAULT also inserts line breaks into that
                // string.
                r.ImageData =  Base64.encodeToString(Files.toByteArray(file), Base64.DEFAULT);
            } catch (IOException e) {
                // An image that can't be read fails the post instead of sending it without one.
                cb.failure(RetrofitError.unexpectedError(null, e));
                // Returning here means mService.post is never called. The failure reaches cb
                // directly, bypassing both the interceptors and the 401 check.
                return;
            }
        }
        // Location and the separate Lat and Lng values are all sent. They are copied after the
        // image step, so they are skipped whenever the image read fails.
        r.Location = post.getLocation();
        r.Lat = post.getLat();
        r.Lng = post.getLng();

        // The identity transform means interceptors and the caller receive the PostResponse
        // exactly as delivered.
        mService.post(r,
                transformAndIntercept(new Function<SecretService.PostResponse, SecretService.PostResponse>() {
                    @Override
                    public SecretService.PostResponse apply(SecretService.PostResponse val) {
                        return val;
                    }
                }, cb));

    }

    @Override
    public void stream(Callback<List<SecretPost>> cb) {
        // Uses the default feed request and hands back only the posts list. Callers needing other
        // fields of the feed response use stream(FeedRequest, Callback).
        mService.stream(new SecretService.FeedRequest(mContext),
                transformAndIntercept(new Function<SecretService.FeedResponse, List<SecretPost>>() {
                    @Override
                    public List<SecretPost> apply(SecretService.FeedResponse val) {
                        // A null response value would throw here, before any interceptor or the
                        // caller sees it. Otherwise the interceptors receive this list, not the
                        // FeedResponse.
                        return val.getPosts();
                    }
                }, cb));
    }


    @Override
    public void stream(SecretService.FeedRequest r, Callback<SecretService.FeedResponse> cb) {
        // The caller supplies the request, so unlike the other overload nothing here builds it
        // from mContext. The full FeedResponse is passed back.
        mService.stream(
                r,
                transformAndIntercept(new Function<SecretService.FeedResponse, SecretService.FeedResponse>() {
                    @Override
                    public SecretService.FeedResponse apply(SecretService.FeedResponse response) {
                        return response;
                    }
                }, cb));
    }

    @Override
    public void multiStream(SecretService.MultiFeedRequest r, Callback<SecretService.MultiFeedResponse> cb) {
        // Same pass-through shape as stream(FeedRequest, Callback), with a request that the caller
        // likewise builds.
        mService.multiStream(
                r,
                transformAndIntercept(new Function<SecretService.MultiFeedResponse, SecretService.MultiFeedResponse>() {
                    @Override
                    public SecretService.MultiFeedResponse apply(SecretService.MultiFeedResponse response) {
                        return response;
                    }
                }, cb));
    }

    @Override
    public void resendEmailVerification(Callback<SecretService.ResendEmailVerificationResponse> cb) {
        // Needs no arguments, because the request is built only from mContext.
        // resendPhoneVerification below has the same shape.
        mService.resendEmailVerification(
                new SecretService.ResendEmailVerificationRequest(mContext),
                transformAndIntercept(new Function<SecretService.ResendEmailVerificationResponse, SecretService.ResendEmailVerificationResponse>() {
                    @Override
                    public SecretService.ResendEmailVerificationResponse apply(SecretService.ResendEmailVerificationResponse response) {
                        return response;
                    }}, cb));
    }

    @Override
    public void resendPhoneVerification(Callback<SecretService.ResendPhoneVerificationResponse> cb) {
        mService.resendPhoneVerification(
                new SecretService.ResendPhoneVerificationRequest(mContext),
                transformAndIntercept(new Function<SecretService.ResendPhoneVerificationResponse, SecretService.ResendPhoneVerificationResponse>() {
                    @Override
                    public SecretService.ResendPhoneVerificationResponse apply(SecretService.ResendPhoneVerificationResponse response) {
                        return response;
                    }}, cb));
    }

    @Override
    public void open(String sid, Callback<SecretService.OpenResponse> cb) {
        // The secret id goes into Id. That same field name carries the target id in like, unlike,
        // subscribe, unsubscribe, delete, dismiss, dismiss_promo and report_content.
        SecretService.OpenRequest r = new SecretService.OpenRequest(mContext);
        r.Id = sid;
        mService.open(
                r,
                transformAndIntercept(new Function<SecretService.OpenResponse, SecretService.OpenResponse>() {
                    @Override
                    public SecretService.OpenResponse apply(SecretService.OpenResponse response) {
                        return response;
                    }}, cb));
    }

    @Override
    public void connect_contacts(SecretService.OpaqueContact[] contacts, Callback<SecretService.ConnectContactsResponse> cb) {
        // All the contacts go in one request as a single array; an empty array is passed through
        // as it is.
        SecretService.ConnectContactsRequest r = new SecretService.ConnectContactsRequest(mContext);
        r.Contacts = contacts;
        mService.connect_contacts(r,
                transformAndIntercept(new Function<SecretService.ConnectContactsResponse, SecretService.ConnectContactsResponse>() {
                    @Override
                    public SecretService.ConnectContactsResponse apply(SecretService.ConnectContactsResponse response) {
                        return response;
                    }}, cb));
    }

    @Override
    public void update_location(ClientLocation location, Callback<SecretService.UpdateLocationResponse> cb) {
        // Sends only the location; unlike tickle(), no push token or device identifier goes with
        // it.
        SecretService.UpdateLocationRequest r = new SecretService.UpdateLocationRequest(mContext);
        r.Location = location;
        mService.update_location(r, transformAndIntercept(new Function<SecretService.UpdateLocationResponse, SecretService.UpdateLocationResponse>() {
            @Override
            public SecretService.UpdateLocationResponse apply(SecretService.UpdateLocationResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void like(String sid, Callback<SecretService.LikeResponse> cb) {
        // like and unlike differ only in their request type and in the service method they call.
        SecretService.LikeRequest r = new SecretService.LikeRequest(mContext);
        r.Id = sid;
        mService.like(r, transformAndIntercept(new Function<SecretService.LikeResponse, SecretService.LikeResponse>() {
            @Override
            public SecretService.LikeResponse apply(SecretService.LikeResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void unlike(String sid, Callback<SecretService.UnlikeResponse> cb) {
        SecretService.UnlikeRequest r = new SecretService.UnlikeRequest(mContext);
        r.Id = sid;
        mService.unlike(r, transformAndIntercept(new Function<SecretService.UnlikeResponse, SecretService.UnlikeResponse>() {
            @Override
            public SecretService.UnlikeResponse apply(SecretService.UnlikeResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void subscribe(String sid, Callback<SecretService.SubscribeResponse> cb) {
        // Same shape as like(): the secret id goes into Id, here on a SubscribeRequest, and
        // unsubscribe mirrors it.
        SecretService.SubscribeRequest r = new SecretService.SubscribeRequest(mContext);
        r.Id = sid;
        mService.subscribe(r, transformAndIntercept(new Function<SecretService.SubscribeResponse, SecretService.SubscribeResponse>() {
            @Override
            public SecretService.SubscribeResponse apply(SecretService.SubscribeResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void unsubscribe(String sid, Callback<SecretService.UnsubscribeResponse> cb) {
        SecretService.UnsubscribeRequest r = new SecretService.UnsubscribeRequest(mContext);
        r.Id = sid;
        mService.unsubscribe(r, transformAndIntercept(new Function<SecretService.UnsubscribeResponse, SecretService.UnsubscribeResponse>() {
            @Override
            public SecretService.UnsubscribeResponse apply(SecretService.UnsubscribeResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void delete(String sid, Callback<SecretService.DeleteResponse> cb) {
        // Deletes by secret id alone; deleting a comment goes through delete_comment, which needs
        // both ids.
        SecretService.DeleteRequest r = new SecretService.DeleteRequest(mContext);
        r.Id = sid;
        mService.delete(r, transformAndIntercept(new Function<SecretService.DeleteResponse, SecretService.DeleteResponse>() {
            @Override
            public SecretService.DeleteResponse apply(SecretService.DeleteResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void block_author(String sid, String cid, Callback<SecretService.BlockAuthorResponse> cb) {
        // Both ids are sent, and the argument order is secret id then comment id, as in
        // like_comment, unlike_comment, delete_comment and report_comment.
        SecretService.BlockAuthorRequest r = new SecretService.BlockAuthorRequest(mContext);
        r.CommentId = cid;
        r.SecretId = sid;
        mService.block_author(r, transformAndIntercept(new Function<SecretService.BlockAuthorResponse, SecretService.BlockAuthorResponse>() {
            @Override
            public SecretService.BlockAuthorResponse apply(SecretService.BlockAuthorResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void unlink_all(Callback<SecretService.UnlinkAllResponse> cb) {
        // Carries nothing beyond what UnlinkAllRequest takes from the Context.
        SecretService.UnlinkAllRequest r = new SecretService.UnlinkAllRequest(mContext);
        mService.unlink_all(r, transformAndIntercept(new Function<SecretService.UnlinkAllResponse, SecretService.UnlinkAllResponse>() {
            @Override
            public SecretService.UnlinkAllResponse apply(SecretService.UnlinkAllResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void report_content(String sid, String reason, Callback<SecretService.ReportContentResponse> cb) {
        SecretService.ReportContentRequest r = new SecretService.ReportContentRequest(mContext);
        r.Id = sid;
        // The reason is sent as free text; nothing here limits it to a fixed set of values.
        r.Reason = reason;
        mService.report_content(r, transformAndIntercept(new Function<SecretService.ReportContentResponse, SecretService.ReportContentResponse>() {
            @Override
            public SecretService.ReportContentResponse apply(SecretService.ReportContentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void comment(String sid, String message, Callback<SecretService.CommentResponse> cb) {
        SecretService.CommentRequest r = new SecretService.CommentRequest(mContext);
        // The parent secret goes in SecretId here, whereas open() and like() put a secret id in
        // Id.
        r.SecretId = sid;
        r.Message = message;
        mService.comment(r, transformAndIntercept(new Function<SecretService.CommentResponse, SecretService.CommentResponse>() {
            @Override
            public SecretService.CommentResponse apply(SecretService.CommentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void like_comment(String sid, String cid, Callback<SecretService.LikeCommentResponse> cb) {
        // The comment id and the secret id are both required fields of this request; a null in
        // either is sent as a null field.
        SecretService.LikeCommentRequest r = new SecretService.LikeCommentRequest(mContext);
        r.CommentId = cid;
        r.SecretId = sid;
        mService.like_comment(r, transformAndIntercept(new Function<SecretService.LikeCommentResponse, SecretService.LikeCommentResponse>() {
            @Override
            public SecretService.LikeCommentResponse apply(SecretService.LikeCommentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void unlike_comment(String sid, String cid, Callback<SecretService.UnlikeCommentResponse> cb) {
        SecretService.UnlikeCommentRequest r = new SecretService.UnlikeCommentRequest(mContext);
        r.CommentId = cid;
        r.SecretId = sid;
        mService.unlike_comment(r, transformAndIntercept(new Function<SecretService.UnlikeCommentResponse, SecretService.UnlikeCommentResponse>() {
            @Override
            public SecretService.UnlikeCommentResponse apply(SecretService.UnlikeCommentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void delete_comment(String sid, String cid, Callback<SecretService.DeleteCommentResponse> cb) {
        // Same two-id shape as like_comment. Only the request type and the service method differ.
        SecretService.DeleteCommentRequest r = new SecretService.DeleteCommentRequest(mContext);
        r.CommentId = cid;
        r.SecretId = sid;
        mService.delete_comment(r, transformAndIntercept(new Function<SecretService.DeleteCommentResponse, SecretService.DeleteCommentResponse>() {
            @Override
            public SecretService.DeleteCommentResponse apply(SecretService.DeleteCommentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void report_comment(String sid, String cid, Callback<SecretService.ReportCommentResponse> cb) {
        SecretService.ReportCommentRequest r = new SecretService.ReportCommentRequest(mContext);
        r.CommentId = cid;
        r.SecretId = sid;
        mService.report_comment(r, transformAndIntercept(new Function<SecretService.ReportCommentResponse, SecretService.ReportCommentResponse>() {
            @Override
            public SecretService.ReportCommentResponse apply(SecretService.ReportCommentResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void dismiss(String sid, Callback<SecretService.DismissResponse> cb) {
        // dismiss and dismiss_promo build the same DismissRequest and expect the same
        // DismissResponse; only the service method differs, so any change to DismissRequest
        // affects both.
        SecretService.DismissRequest r = new SecretService.DismissRequest(mContext);
        r.Id = sid;
        mService.dismiss(r, transformAndIntercept(new Function<SecretService.DismissResponse, SecretService.DismissResponse>() {
            @Override
            public SecretService.DismissResponse apply(SecretService.DismissResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void dismiss_promo(String sid, Callback<SecretService.DismissResponse> cb) {
        SecretService.DismissRequest r = new SecretService.DismissRequest(mContext);
        r.Id = sid;
        mService.dismissPromo(r, transformAndIntercept(new Function<SecretService.DismissResponse, SecretService.DismissResponse>() {
            @Override
            public SecretService.DismissResponse apply(SecretService.DismissResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void reload_promo(String contentId, Callback<SecretService.ReloadPromoResponse> cb) {
        // The promo is named by ContentId here, while dismiss_promo puts its id in Id.
        SecretService.ReloadPromoRequest r = new SecretService.ReloadPromoRequest(mContext);
        r.ContentId = contentId;
        mService.reloadPromo(r, transformAndIntercept(new Function<SecretService.ReloadPromoResponse, SecretService.ReloadPromoResponse>() {
            @Override
            public SecretService.ReloadPromoResponse apply(SecretService.ReloadPromoResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void notifications(Callback<SecretService.NotificationsResponse> cb) {
        // Built from the Context alone; mark_notifications_read below also takes no ids, unlike
        // mark_read, which names specific secrets.
        SecretService.NotificationsRequest r = new SecretService.NotificationsRequest(mContext);
        mService.notifications(r, transformAndIntercept(new Function<SecretService.NotificationsResponse, SecretService.NotificationsResponse>() {
            @Override
            public SecretService.NotificationsResponse apply(SecretService.NotificationsResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void mark_notifications_read(Callback<SecretService.MarkNotificationsReadResponse> cb) {
        SecretService.MarkNotificationsReadRequest r = new SecretService.MarkNotificationsReadRequest(mContext);
        mService.mark_notifications_read(r, transformAndIntercept(new Function<SecretService.MarkNotificationsReadResponse, SecretService.MarkNotificationsReadResponse>() {
            @Override
            public SecretService.MarkNotificationsReadResponse apply(SecretService.MarkNotificationsReadResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void mark_read(String[] secretIds, Callback<SecretService.MarkReadResponse> cb) {
        SecretService.MarkReadRequest r = new SecretService.MarkReadRequest(mContext);
        // All the ids go in one request as the Ids array, which is stored as the reference given.
        r.Ids = secretIds;
        mService.mark_read(r, transformAndIntercept(new Function<SecretService.MarkReadResponse, SecretService.MarkReadResponse>() {
            @Override
            public SecretService.MarkReadResponse apply(SecretService.MarkReadResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void invite_contacts(SecretService.OpaqueContact[] contacts, String secretId, Callback<SecretService.InviteResponse> cb) {
        SecretService.InviteRequest r = new SecretService.InviteRequest(mContext);
        // Uses the same OpaqueContact array type as connect_contacts, plus a SecretId.
        r.Contacts = contacts;
        r.SecretId = secretId;
        mService.invite_contacts(r, transformAndIntercept(new Function<SecretService.InviteResponse, SecretService.InviteResponse>() {
            @Override
            public SecretService.InviteResponse apply(SecretService.InviteResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void add_phone_number(String phoneNumber, Callback<SecretService.AddPhoneNumberResponse> cb) {
        SecretService.AddPhoneNumberRequest r = new SecretService.AddPhoneNumberRequest(mContext);
        // The phone number is passed as given; add_email below has the same one-field shape.
        r.PhoneNumber = phoneNumber;
        mService.add_phone_number(r, transformAndIntercept(new Function<SecretService.AddPhoneNumberResponse, SecretService.AddPhoneNumberResponse>() {
            @Override
            public SecretService.AddPhoneNumberResponse apply(SecretService.AddPhoneNumberResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void add_email(String email, Callback<SecretService.AddEmailResponse> cb) {
        SecretService.AddEmailRequest r = new SecretService.AddEmailRequest(mContext);
        r.Email = email;
        mService.add_email(r, transformAndIntercept(new Function<SecretService.AddEmailResponse, SecretService.AddEmailResponse>() {
            @Override
            public SecretService.AddEmailResponse apply(SecretService.AddEmailResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void answer_poll(String answerId, String secretUid, Callback<SecretService.AnswerResponse> cb) {
        SecretService.AnswerRequest r = new SecretService.AnswerRequest(mContext);
        // Note the argument order: the answer id comes first and the secret id second, the reverse
        // of the secret-then-comment order the comment methods use.
        r.AnswerId = answerId;
        r.SecretId = secretUid;
        mService.answer(r, transformAndIntercept(new Function<SecretService.AnswerResponse, SecretService.AnswerResponse>() {
            @Override
            public SecretService.AnswerResponse apply(SecretService.AnswerResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void post_warning(PendingSecretPost post, Callback<SecretService.PostWarningResponse> cb) {
        // Sends only the message, the faces and the image flag and type of a pending post, with no
        // image bytes, URL or location. HasImage here comes from hasImage(), whereas post() takes
        // it from getImageSelected().
        SecretService.PostWarningRequest r = new SecretService.PostWarningRequest(mContext);
        r.Message = post.message;
        r.Faces = post.faces;
        r.HasImage = post.hasImage();
        r.ImageType = post.getImageTypeString();

        mService.post_warning(r, transformAndIntercept(new Function<SecretService.PostWarningResponse, SecretService.PostWarningResponse>() {
            @Override
            public SecretService.PostWarningResponse apply(SecretService.PostWarningResponse response) {
                return response;
            }
        }, cb));
    }

    @Override
    public void image_search(String message, String query, Callback<SecretService.ImageSearchResponse> cb) {
        SecretService.ImageSearchRequest r = new SecretService.ImageSearchRequest(mContext);
        // The message and a separate query string are both sent.
        r.Message = message;
        r.Query = query;
        mService.image_search(r, transformAndIntercept(new Function<SecretService.ImageSearchResponse, SecretService.ImageSearchResponse>() {
            @Override
            public SecretService.ImageSearchResponse apply(SecretService.ImageSearchResponse response) {
                return response;
            }
        }, cb));
    }

    public void start_chat(String user_id, String secret_id, String comment_id, Callback<ResponseStartChat> cb) {
        // From here on the requests are created without mContext, so nothing derived from the
        // Context is added to them. They still pass through transformAndIntercept, so the 401
        // handling and the interceptors apply to them too.
        final RequestStartChat r = new RequestStartChat();
        r.setUserId(user_id);
        r.setSecretId(secret_id);
        r.setCommentId(comment_id);

        mService.start_chat(r, transformAndIntercept(new Function<ResponseStartChat, ResponseStartChat>() {
            @Override
            public ResponseStartChat apply(ResponseStartChat responseStartChat) {
                return responseStartChat;
            }
        }, cb));
    }

    public void send_chat(boolean hasImg, String clientImageCdnUrl, String user_id, ChatFriendObjDB chatFriend, String content,Callback<ResponseSendChat> cb) {
        Log.d("debug", "imgURL" + clientImageCdnUrl);
        final RequestSendChatMsg r = new RequestSendChatMsg();
        r.setUserId(user_id);
        // chatFriend must not be null: only its chat id is read, and a null would throw here
        // before any request is sent.
        r.setChatId(chatFriend.getChat_id());
        r.setContent(content);
        r.setHasImage(hasImg);
        // The CDN URL is set whatever the value of hasImg, so a URL passed together with hasImg
        // false is still sent.
        r.setImageCdnUrl(clientImageCdnUrl);
        mService.send_chat(r, transformAndIntercept(new Function<ResponseSendChat, ResponseSendChat>() {
            @Override
            public ResponseSendChat apply(ResponseSendChat responseSendChat) {
                return responseSendChat;
            }
        }, cb));
    }

    public void get_chat(String user_id, String chat_id, Callback<ResponseGetChat> cb) {
        final RequestGetChatMsg r = new RequestGetChatMsg();
        r.setUserId(user_id);
        // Needs both the user id and the chat id; get_chat's response comes back unchanged.
        r.setChatId(chat_id);
        mService.get_chat(r, transformAndIntercept(new Function<ResponseGetChat, ResponseGetChat>() {
            @Override
            public ResponseGetChat apply(ResponseGetChat responseGetChat) {
                return responseGetChat;
            }
        }, cb));
    }

    public void notify_chat(String user_id, Callback<ResponseNotifyChat> cb) {
        final RequestNotifyChat r = new RequestNotifyChat();
        // The user id is the only field this request carries.
        r.setUserId(user_id);
        mService.notify_chat(r, transformAndIntercept(new Function<ResponseNotifyChat, ResponseNotifyChat>() {
            @Override
            public ResponseNotifyChat apply(ResponseNotifyChat responseNotifyChat) {
                return responseNotifyChat;
            }
        }, cb));
    }

    /**
     * In this signature the callback comes before the continuation token; every other method here
     * takes the callback last. A null token is passed through as is.
     */
    public void mark_chat(String user_id, String chat_id, Callback<ResponseMarkChat> cb, String continuationToken) {
        final RequestMarkChat r = new RequestMarkChat();
        r.setUserId(user_id);
        r.setChatId(chat_id);
        r.setContinuationToken(continuationToken);
        mService.mark_chat(r, transformAndIntercept(new Function<ResponseMarkChat, ResponseMarkChat>() {
            @Override
            public ResponseMarkChat apply(ResponseMarkChat responseMarkChat) {
                return responseMarkChat;
            }
        }, cb));
    }

    public void block_chat(String chat_id, Callback<ResponseBlockChat> cb) {
        final RequestBlockChat r = new RequestBlockChat();
        // Identifies the chat by its id alone. This is the only chat request here that sends no
        // user id.
        r.setChatId(chat_id);
        mService.block_chat(r, transformAndIntercept(new Function<ResponseBlockChat, ResponseBlockChat>() {
            @Override
            public ResponseBlockChat apply(ResponseBlockChat responseBlockChat) {
                return responseBlockChat;
            }
        }, cb));
    }

    /**
     * Static, so it holds no client state; CnConfig.instance is read only when a failure arrives.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static <A, R> Callback<A> transformCallback(final Function<A, R> transform, final Callback<R> callback) {
        return new Callback<A>() {
            @Override
            public void success(A a, Response response) {
                // If transform.apply throws, success() exits before callback.success is reached,
                // so neither the interceptors nor the caller see that response.
                callback.success(transform.apply(a), response);
            }

            // Only a status of 401 triggers clearing, so a 403 or a 500 goes straight through. A
            // network error, whose RetrofitError carries no response, is stopped by the null check
            // before getStatus is called.
            @Override
            public void failure(RetrofitError retrofitError) {
                // An unauthorized response clears the stored user
                if(retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The 401 branch does nothing extra when CnConfig.instance is null, and the
                    // failure is still passed on.
                    if(CnConfig.instance != null) {
                        CnConfig.instance.clearUser();
                        // Logs the URL of the request that got the 401.
                        Log.d("debug401", "clearUser:" + retrofitError.getUrl());
                    }
                }

                // Reached for every failure, whether 401 or not. Because clearing happens first,
                // the interceptors and the caller already observe the cleared user.
                callback.failure(retrofitError);
            }
        };
    }

}
