/*
 * Declares the asynchronous calls of the Secret API, one method per server action. None returns a
 * value: each takes a retrofit Callback whose type argument is the reply the answer is parsed into
 * (mostly a nested type of SecretService), and the result or the error arrives later through that
 * callback. Posts are addressed by sid and comments by sid plus cid. The chat calls get_chat and
 * send_chat are not declared here; ChatViewActivity casts the client to SecretClient to reach
 * them.
 */
package ly.secret.android.api;

import java.util.List;

import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.SecretPost;
import retrofit.Callback;

/**
 * The API calls that SlyService makes; SecretClient implements them over SecretService.
 */
public interface SecretClientInterface {
    void auth(Callback<SecretService.AuthResponse> cb);
    void tickle(String pushToken, ClientLocation location, String deviceId, Callback<SecretService.TickleResponse> cb);
    void stream_ready(String statusId, Callback<SecretService.StreamReadyResponse> cb);
    /**
     * login is one identifier string, where signup takes the email and the phone number apart;
     * forgot_password takes the same kind of string. installId and deviceId go with login, signup
     * and fb_login_request alike.
     */
    void login(String login, String password, ClientLocation location, String countryCode, String lang, String installId, String deviceId, Callback<SecretService.LoginResponse> cb);
    void logout(String apnsToken, Callback<SecretService.LogoutResponse> cb);
    void signup(String email, String phoneNumber, String password, ClientLocation location, String countryCode, String lang, String installId, String deviceId, Callback<SecretService.SignupResponse> cb);
    void forgot_password(String login, Callback<SecretService.RequestPasswordChangeResponse> cb);
    void fb_login_request(String accessToken, String userId, boolean connect, long expiry, String preferredLanguage, String selectedCountryCode, String source, String installId, String deviceId, Callback<SecretService.FbLoginResponse> cb);
    void post(PendingSecretPost post, Callback<SecretService.PostResponse> cb);
    /**
     * Two overloads: this one answers with a bare list of posts, the next takes a FeedRequest and
     * answers with a FeedResponse; multiStream uses the Multi pair of the same types.
     */
    void stream(Callback<List<SecretPost>> cb);
    void stream(SecretService.FeedRequest r, Callback<SecretService.FeedResponse> cb);
    void multiStream(SecretService.MultiFeedRequest r, Callback<SecretService.MultiFeedResponse> cb);
    void resendEmailVerification(Callback<SecretService.ResendEmailVerificationResponse> cb);
    void resendPhoneVerification(Callback<SecretService.ResendPhoneVerificationResponse> cb);
    void open(String sid, Callback<SecretService.OpenResponse> cb);
    /**
     * connect_contacts and invite_contacts take the same OpaqueContact array; the invite also
     * names a secret.
     */
    void connect_contacts(SecretService.OpaqueContact[] contacts, Callback<SecretService.ConnectContactsResponse> cb);
    void update_location(ClientLocation location, Callback<SecretService.UpdateLocationResponse> cb);
    void like(String sid, Callback<SecretService.LikeResponse> cb);
    void unlike(String sid, Callback<SecretService.UnlikeResponse> cb);
    void subscribe(String sid, Callback<SecretService.SubscribeResponse> cb);
    void unsubscribe(String sid, Callback<SecretService.UnsubscribeResponse> cb);
    void delete(String sid, Callback<SecretService.DeleteResponse> cb);
    /**
     * Takes the post sid and a comment cid, the same pair the comment calls below use.
     */
    void block_author(String sid, String cid, Callback<SecretService.BlockAuthorResponse> cb);
    void unlink_all(Callback<SecretService.UnlinkAllResponse> cb);
    void report_content(String sid, String reason, Callback<SecretService.ReportContentResponse> cb);
    void comment(String sid, String message, Callback<SecretService.CommentResponse> cb);
    void like_comment(String sid, String cid, Callback<SecretService.LikeCommentResponse> cb);
    void unlike_comment(String sid, String cid, Callback<SecretService.UnlikeCommentResponse> cb);
    void delete_comment(String sid, String cid, Callback<SecretService.DeleteCommentResponse> cb);
    void report_comment(String sid, String cid, Callback<SecretService.ReportCommentResponse> cb);
    void dismiss(String sid, Callback<SecretService.DismissResponse> cb);
    /**
     * Shares DismissResponse with dismiss; reload_promo takes a contentId rather than a sid.
     */
    void dismiss_promo(String sid, Callback<SecretService.DismissResponse> cb);
    void reload_promo(String contentId, Callback<SecretService.ReloadPromoResponse> cb);
    void notifications(Callback<SecretService.NotificationsResponse> cb);
    void mark_notifications_read(Callback<SecretService.MarkNotificationsReadResponse> cb);
    /**
     * Marks many posts in one call, given as an array of ids.
     */
    void mark_read(String[] secretIds, Callback<SecretService.MarkReadResponse> cb);
    void invite_contacts(SecretService.OpaqueContact[] contacts, String secretId, Callback<SecretService.InviteResponse> cb);
    void add_phone_number(String phoneNumber, Callback<SecretService.AddPhoneNumberResponse> cb);
    void add_email(String email, Callback<SecretService.AddEmailResponse> cb);
    void answer_poll(String answerId, String secretUid, Callback<SecretService.AnswerResponse> cb);
    void post_warning(PendingSecretPost post, Callback<SecretService.PostWarningResponse> cb);
    void image_search(String message, String query, Callback<SecretService.ImageSearchResponse> cb);
}
