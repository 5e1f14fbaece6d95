/*
 * Declares the client's HTTP API as a Retrofit interface, together with the JSON request and
 * response classes each call uses. Every method posts a JSON body to a path under "/_/" and
 * returns nothing. The result comes back later through the Callback passed in. Each request class
 * here extends SlyRequest, whose constructor builds the Headers block from the current login
 * state. Each response class here extends SlyResponse, which adds ErrorCode and ErrorMessage to
 * the call's own fields. Callers build a request with a Context, fill its fields, then pass it
 * with a callback to the matching method. Gson uses field names, or their @SerializedName keys, as
 * the JSON keys.
 */
package ly.secret.android.api;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.chat.model.RequestBlockChat;
import ly.secret.android.chat.model.RequestGetChatMsg;
import ly.secret.android.chat.model.RequestJoinChat;
import ly.secret.android.chat.model.RequestMarkChat;
import ly.secret.android.chat.model.RequestNotifyChat;
import ly.secret.android.chat.model.RequestSendChatMsg;
import ly.secret.android.chat.model.RequestStartChat;
import ly.secret.android.chat.model.ResponseBlockChat;
import ly.secret.android.chat.model.ResponseGetChat;
import ly.secret.android.chat.model.ResponseJoinChat;
import ly.secret.android.chat.model.ResponseMarkChat;
import ly.secret.android.chat.model.ResponseNotifyChat;
import ly.secret.android.chat.model.ResponseSendChat;
import ly.secret.android.chat.model.ResponseStartChat;
import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.ClientNotification;
import ly.secret.android.model.Face;
import ly.secret.android.model.Image;
import ly.secret.android.model.Popup;
import ly.secret.android.model.Promo;
import ly.secret.android.model.PromoArguments;
import ly.secret.android.model.RateAppCopy;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.model.SecretUser;
import ly.secret.android.utils.BuildUtil;
import ly.secret.android.utils.Util;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface SecretService {

    //auth
    @POST("/_/login")
    void login(@Body SecretService.LoginRequest request, Callback<SecretService.LoginResponse> cb);

    @POST("/_/fb-login")
    void fb_login(@Body SecretService.FbLoginRequest request, Callback<SecretService.FbLoginResponse> cb);
    
    /**
     * Besides the headers, LogoutRequest carries only ApnsDeviceToken, which is package-private,
     * so only code in this package can set it.
     */
    @POST("/_/logout")
    void logout(@Body SecretService.LogoutRequest request, Callback<SecretService.LogoutResponse> cb);
    
    @POST("/_/signup")
    void signup(@Body SecretService.SignupRequest request, Callback<SecretService.SignupResponse> cb);
    
    /**
     * The request path is request-password-change. The body carries a single Login string
     * alongside the headers.
     */
    @POST("/_/request-password-change")
    void forgot_password(@Body RequestPasswordChangeRequest request, Callback<RequestPasswordChangeResponse> cb);

    // Promos
    @POST("/_/dismiss-promo")
    void dismissPromo(@Body DismissRequest request, Callback<DismissResponse> cb);

    /**
     * Sends a ContentId and gets back a PromoArguments object in the Arguments field of the
     * response.
     */
    @POST("/_/reload-promo")
    void reloadPromo(@Body ReloadPromoRequest request, Callback<ReloadPromoResponse> cb);

    // Contacts
    @POST("/_/invite-contacts")
    void invite_contacts(@Body InviteRequest request, Callback<InviteResponse> callback);
    /**
     * The response carries a StatusId string. StreamReadyRequest has a field with the same name,
     * which is sent to stream_ready.
     */
    @POST("/_/connect-contacts")
    void connect_contacts(@Body ConnectContactsRequest request, Callback<ConnectContactsResponse> callback);

    //polling & notifications
    @POST("/_/tickle")
    void tickle(@Body TickleRequest request, Callback<TickleResponse> cb);
    /**
     * Fetches one feed page. The request's Type, Max and ContinuationToken fields choose which
     * feed, how many items and where to continue from.
     */
    @POST("/_/stream")
    void stream(@Body FeedRequest request, Callback<FeedResponse> cb);

    /**
     * Fetches two feeds in one round trip. Each half is a full FeedRequest, and each comes back as
     * a full FeedResponse with its own error fields.
     */
    @POST("/_/multi-stream")
    void multiStream(@Body MultiFeedRequest request, Callback<MultiFeedResponse> cb);

    /**
     * NotificationsRequest carries only the headers. The response is an ArrayList of
     * ClientNotification, which is null if the key is absent.
     */
    @POST("/_/notifications")
    void notifications(@Body NotificationsRequest request, Callback<NotificationsResponse> cb);
    /**
     * Sends an array of ids to mark read. mark_notifications_read, below, takes no ids at all.
     */
    @POST("/_/mark-read")
    void mark_read(@Body MarkReadRequest request, Callback<MarkReadResponse> cb);
    @POST("/_/mark-notifications-read")
    void mark_notifications_read(@Body MarkNotificationsReadRequest request, Callback<MarkNotificationsReadResponse> cb);

    //posts
    @POST("/_/post")
    void post(@Body PostRequest request, Callback<PostResponse> cb);
    /**
     * DeleteRequest, DismissRequest, OpenRequest, LikeRequest and UnlikeRequest each identify
     * their target by a single Id string.
     */
    @POST("/_/delete")
    void delete(@Body DeleteRequest request, Callback<DeleteResponse> cb);
    /**
     * Uses the same DismissRequest and DismissResponse types as dismissPromo; only the path
     * differs.
     */
    @POST("/_/dismiss")
    void dismiss(@Body DismissRequest request, Callback<DismissResponse> cb);
    @POST("/_/open")
    void open(@Body OpenRequest request, Callback<OpenResponse> cb);
    @POST("/_/report-content")
    void report_content(@Body ReportContentRequest request, Callback<ReportContentResponse> cb);
    @POST("/_/like")
    void like(@Body LikeRequest request, Callback<LikeResponse> cb);
    @POST("/_/unlike")
    void unlike(@Body UnlikeRequest request, Callback<UnlikeResponse> cb);
    /**
     * Has an empty body apart from the headers. The response reports a count in UnlinkCount, which
     * is 0 when the key is absent.
     */
    @POST("/_/unlink-all")
    void unlink_all(@Body UnlinkAllRequest request, Callback<UnlinkAllResponse> cb);
    @POST("/_/answer")
    void answer(@Body AnswerRequest request, Callback<AnswerResponse> cb);
    @POST("/_/subscribe")
    void subscribe(@Body SubscribeRequest request, Callback<SubscribeResponse> cb);
    @POST("/_/unsubscribe")
    void unsubscribe(@Body UnsubscribeRequest request, Callback<UnsubscribeResponse> cb);
    /**
     * AuthRequest sends nothing but the headers. AuthResponse returns the CurrentUser for the
     * session those headers carry.
     */
    @POST("/_/auth")
    void auth(@Body AuthRequest request, Callback<AuthResponse> cb);

    //stream ready
    @POST("/_/stream-ready")
    void stream_ready(@Body StreamReadyRequest request, Callback<StreamReadyResponse> cb);

    //Comments
    @POST("/_/comment")
    void comment(@Body CommentRequest request, Callback<CommentResponse> cb);
    /**
     * The comment calls here identify their target by both SecretId and CommentId.
     */
    @POST("/_/delete-comment")
    void delete_comment(@Body DeleteCommentRequest request, Callback<DeleteCommentResponse> cb);
    @POST("/_/like-comment")
    void like_comment(@Body LikeCommentRequest request, Callback<LikeCommentResponse> cb);
    @POST("/_/unlike-comment")
    void unlike_comment(@Body UnlikeCommentRequest request, Callback<UnlikeCommentResponse> cb);
    @POST("/_/report-comment")
    void report_comment(@Body ReportCommentRequest request, Callback<ReportCommentResponse> cb);
    @POST("/_/block-author")
    void block_author(@Body BlockAuthorRequest request, Callback<BlockAuthorResponse> cb);

    /**
     * The request path is verify-post, but the method is named post_warning. The response tells
     * the caller whether to block the post and what dialog text to show.
     */
    @POST("/_/verify-post")
    void post_warning(@Body PostWarningRequest request, Callback<PostWarningResponse> callback);

    //Profile
    @POST("/_/add-email")
    void add_email(@Body AddEmailRequest request, Callback<AddEmailResponse> callback);
    @POST("/_/add-phone-number")
    void add_phone_number(@Body AddPhoneNumberRequest request, Callback<AddPhoneNumberResponse> callback);
    @POST("/_/resend-email-verification")
    void resendEmailVerification(@Body ResendEmailVerificationRequest request, Callback<ResendEmailVerificationResponse> callback);
    @POST("/_/resend-phone-verification")
    void resendPhoneVerification(@Body ResendPhoneVerificationRequest request, Callback<ResendPhoneVerificationResponse> callback);

    /**
     * Sends both a Query and a Message. The response is an array of Image, which is null when the
     * key is absent.
     */
    @POST("/_/image-search")
    void image_search(@Body ImageSearchRequest request, Callback<ImageSearchResponse> callback);

    // Chats
    @POST("/_/chat")
    void send_chat(@Body RequestSendChatMsg request, Callback<ResponseSendChat> cb);
    /**
     * The request path is open-chat, but the method is named get_chat. The chat request and
     * response types come from the chat model package rather than this interface.
     */
    @POST("/_/open-chat")
    void get_chat(@Body RequestGetChatMsg request, Callback<ResponseGetChat> cb);
    @POST("/_/start-chat")
    void start_chat(@Body RequestStartChat request, Callback<ResponseStartChat> cb);
    @POST("/_/notify-chat")
    void notify_chat(@Body RequestNotifyChat request, Callback<ResponseNotifyChat> cb);
    @POST("/_/block-chat")
    void block_chat(@Body RequestBlockChat request, Callback<ResponseBlockChat> cb);
    @POST("/_/join-chat")
    void join_chat(@Body RequestJoinChat request, Callback<ResponseJoinChat> cb);
    @POST("/_/mark-chat")
    void mark_chat(@Body RequestMarkChat request, Callback<ResponseMarkChat> cb);

    /**
     * UpdateLocationRequest's only payload field is the public Location.
     */
    @POST("/_/update-location")
    void update_location(@Body UpdateLocationRequest request, Callback<UpdateLocationResponse> callback);


    /**
     * Feature flags parsed from the X key of TickleResponse. Gson fills these through the implicit
     * no-arg constructor, so any flag the server omits stays false. EnablePolls' explicit false is
     * the same value as that default.
     */
    static class ClientExperiments {
        public boolean ShareSecrets;
        public boolean SocialInvitesEnabled;
        public boolean DisableCamera;
        public boolean DisableGallery;
        public boolean EnablePolls = false;
    }

    /**
     * Parsed from the Config key of TickleResponse. A missing SocialInvitesEnabled reads as false.
     */
    static class ClientConfig {
        public boolean SocialInvitesEnabled;
    }

    /**
     * Counters parsed from the SP key of TickleResponse. Any key the server leaves out reads as 0,
     * or false for the two verification flags.
     */
    static class ClientUserStats {
        public int IncomingEdges;
        public int OutgoingEdges;
        public int SharedEdges;
        public int AllEdges;
        public int HeartsGiven;
        public int HeartsReceived;
        public int PostsCreated;
        public int PostsRead;
        public int ReadsReceived;
        public int CommentsCreated;
        public int CommentsReceived;
        public int CommentHeartsGiven;
        public int CommentHeartsReceived;
        public boolean EmailVerified;
        public boolean PhoneVerified;
    }

    /**
     * A contact for invite_contacts and connect_contacts. Only the two arrays have setters.
     * ClientId and DisplayName are package-private, so only code in this package can set them.
     * Gson still serializes them whenever they are non-null.
     */
    static class OpaqueContact {
        String ClientId;
        String DisplayName;
        public String[] Emails;
        public String[] PhoneNumbers;

        public void setEmails(String[] emails) {
            Emails = emails;
        }

        public void setPhoneNumbers(String[] phoneNumbers) {
            PhoneNumbers = phoneNumbers;
        }

        /**
         * Arrays.toString prints "null" for an unset array, and {"x","y"} prints as "[x, y]". The
         * output covers only emails and phone numbers and leaves out ClientId and DisplayName.
         */
        public String toString() {
            String ret = "Emails: " + Arrays.toString(Emails) + "\n";
            ret += "PhoneNumbers: " + Arrays.toString(PhoneNumbers) + "\n";
            return ret;
        }
    }

    /**
     * The headers are filled once, in the constructor. A request object built before login keeps
     * null session fields after login. Reusing one object also repeats its nonce. Build a fresh
     * request for every call.
     */
    static class SlyRequest {
        @SerializedName("Headers")
        public Header headers = new Header();
        public SlyRequest(Context context) {
            SlyAccountManager accountManager = SlyAccountManager.getInstance(context);
            // The session id and app id are set only for a logged-in account. Otherwise they stay
            // null, and with Gson's default settings their keys are left out of the body.
            if(accountManager.isLoggedIn()) {
                headers.sidHeader = accountManager.getSid();
                headers.appIdHeader = BuildUtil.getAppId();
            }
            // The nonce is 36 random characters from Util.randomString followed by the current
            // epoch milliseconds in decimal. With a 13-digit clock value, that gives 36 + 13 = 49
            // characters.
            headers.nonce = Util.randomString(36) + System.currentTimeMillis();
            // The client header is the same fixed string on every request, whether or not the user
            // is logged in.
            headers.clientHeader = "Android/4.3.4";
        }
    }

    /**
     * Base class for every response. Retrofit decides between the success and failure paths from
     * the HTTP result alone. An error reported only in these body fields therefore still reaches
     * the callback's success path. Callers have to inspect ErrorCode there, which reads as 0 when
     * the key is absent.
     */
    static class SlyResponse {
        public int ErrorCode;
        public String ErrorMessage;

        public int getErrorCode() {
            return ErrorCode;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }

    }

    static public class SubscribeRequest extends SlyRequest {
        public String Id;

        public SubscribeRequest(Context context) {
            super(context);
        }
    }

    static public class SubscribeResponse extends SlyResponse {}

    static public class UnsubscribeRequest extends SlyRequest {
        public String Id;

        public UnsubscribeRequest(Context context) {
            super(context);
        }
    }

    static public class UnsubscribeResponse extends SlyResponse {}

    static public class AuthRequest extends SlyRequest {
        public AuthRequest(Context context) {
            super(context);
        }
    }

    static public class AuthResponse extends SlyResponse {
        /**
         * The field is private, but Gson sets it by reflection. The getter is the only way to read
         * it.
         */
        private SecretUser CurrentUser;

        public SecretUser getCurrentUser() {
            return CurrentUser;
        }
    }

    static public class DismissRequest extends SlyRequest {
        public DismissRequest(Context context) {
            super(context);
        }

        public String Id;
    }

    static public class DismissResponse extends SlyResponse {}

    static public class AddEmailRequest extends SlyRequest {
        public AddEmailRequest(Context context) {
            super(context);
        }

        public String Email;
    }

    static public class AddEmailResponse extends SlyResponse {}

    static public class AddPhoneNumberRequest extends SlyRequest {
        public AddPhoneNumberRequest(Context context) {
            super(context);
        }

        public String PhoneNumber;
    }

    static public class AddPhoneNumberResponse extends SlyResponse {}

    static public class ReportCommentRequest extends SlyRequest {
        public ReportCommentRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String CommentId;
    }

    static public class ReportCommentResponse extends SlyResponse {}

    static public class ConnectContactsRequest extends SlyRequest {
        public ConnectContactsRequest(Context context) {
            super(context);
        }

        /**
         * The array field is package-private and has no setter, so only code in this package can
         * fill it. It is declared with the C-style brackets after the name.
         */
        OpaqueContact Contacts[];
    }

    static public class ConnectContactsResponse extends SlyResponse {
        String StatusId;

        public String getStatusId() {
            return StatusId;
        }
    }

    static public class StreamReadyRequest extends SlyRequest {
        public StreamReadyRequest(Context context) {
            super(context);
        }

        /**
         * The field is package-private, so code outside this package must use setStatusId to set
         * it.
         */
        String StatusId;

        public void setStatusId(String statusId) {
            StatusId = statusId;
        }
    }

    public static class StreamReadyResponse extends SlyResponse {
        /**
         * All three fields are primitives, so a missing key reads as false, 0 and false
         * respectively.
         */
        boolean Ready;
        int NumFriends;
        boolean CountComplete;

        public boolean isReady() {
            return Ready;
        }

        public int getNumFriends() {
            return NumFriends;
        }

        public boolean isCountComplete() {
            return CountComplete;
        }
    }

    /**
     * Every payload field is private and can be set only through its setter. Fields left unset
     * stay null and, with Gson's default settings, are not sent.
     */
    public static class TickleRequest extends SlyRequest {
        public TickleRequest(Context context) {
            super(context);
        }

        private String GcmDeviceToken;
        private ClientLocation Location;
        private String PreferredLanguage;
        private String MatchedLanguage;
        private String Channel;
        private String DeviceIdentifier;

        public void setGcmDeviceToken(String gcmDeviceToken) {
            GcmDeviceToken = gcmDeviceToken;
        }

        public void setLocation(ClientLocation location) {
            Location = location;
        }

        public void setMatchedLanguage(String matchedLanguage) {
            MatchedLanguage = matchedLanguage;
        }

        public void setChannel(String channel) {
            Channel = channel;
        }

        public void setPreferredLanguage(String preferredLanguage) {
            PreferredLanguage = preferredLanguage;
        }

        public void setDeviceIdentifier(String deviceIdentifier) {
            DeviceIdentifier = deviceIdentifier;
        }
    }

    public static class TickleResponse extends SlyResponse {
        /**
         * Gson fills these package-private fields by their Java names. X and SP therefore map to
         * JSON keys of exactly those names, holding a ClientExperiments and a ClientUserStats.
         */
        SecretUser CurrentUser;
        int NotificationCount;
        @SerializedName("Strings")
        public HashMap<String,HashMap<String,String>> strings;
        ClientExperiments X;
        ClientUserStats SP;
        ClientConfig Config;
        public Popup Popup;

        /**
         * These update and contact-sync fields have no getters. Outside this package they can't be
         * read.
         */
        boolean AppUpdateForce;
        String AppUpdateUrl;
        String AppUpdateVersion;
        boolean SyncContacts;

        @SerializedName("CountryCodes")
        public String[] CountryCodes;

        public SecretUser getCurrentUser() {
            return CurrentUser;
        }

        public int getNotificationCount() {
            return NotificationCount;
        }

        public ClientExperiments getX() {
            return X;
        }

        public ClientUserStats getSP() {
            return SP;
        }

        public ClientConfig getConfig() {
            return Config;
        }

        public String[] getCountryCodes() {
            return CountryCodes;
        }

        public String getDenName() {
            // Returns null when the response carried no CurrentUser, instead of throwing.
            // getDenTag below follows the same rule.
            return CurrentUser != null? CurrentUser.DenName : null;
        }

        public String getDenTag() {
            return CurrentUser != null? CurrentUser.DenTag : null;
        }
    }

    static public class MarkNotificationsReadRequest extends SlyRequest {
        public MarkNotificationsReadRequest(Context context) {
            super(context);
        }
    }

    static public class MarkNotificationsReadResponse extends SlyResponse {}

    static public class MarkReadRequest extends SlyRequest {
        public MarkReadRequest(Context context) {
            super(context);
        }
        /**
         * A package-private array declared C-style, so only code in this package can fill it.
         */
        String Ids[];
    }

    static public class MarkReadResponse extends SlyResponse {}

    static public class NotificationsRequest extends SlyRequest {
        public NotificationsRequest(Context context) {
            super(context);
        }
    }

    static public class NotificationsResponse extends SlyResponse {
        public ArrayList<ClientNotification> Notifications;
    }

    /**
     * Id and UserId arrive under those JSON keys. userId is a primitive long, so it reads as 0
     * when absent.
     */
    public static class Metadata {
        @SerializedName("Id")
        public String id;
        @SerializedName("UserId")
        public long userId;
    }

    /**
     * Gson skips static fields, so none of the constants below are sent. Only the six instance
     * fields travel, beside the headers.
     */
    static public class FeedRequest extends SlyRequest {
        public FeedRequest(Context context) {
            super(context);
        }

        /**
         * The constant supplies Max's default, so a caller that never sets Max asks for at most 40
         * posts.
         */
        public static final int MAX_NUM_SECRETS_PER_STREAM_REQUEST = 40;
        public static String STREAM_TYPE_MIXED = "";
        public static String STREAM_TYPE_POPULAR = "popular";
        public static String STREAM_TYPE_EXPLORE = "explore";
        public static String STREAM_TYPE_FRIENDS = "friends";

        /**
         * Defaults to the empty string, which is STREAM_TYPE_MIXED.
         */
        public String Type =  STREAM_TYPE_MIXED;
        public boolean HasLocationEnabled;
        /**
         * Contacts are reported as enabled unless the caller clears this. HasLocationEnabled and
         * PullToRefresh default to false.
         */
        public boolean HasContactsEnabled = true;
        public boolean PullToRefresh;
        public int Max = MAX_NUM_SECRETS_PER_STREAM_REQUEST;
        /**
         * Left null for the first page. FeedResponse returns a value under the same
         * "ContinuationToken" key.
         */
        public String ContinuationToken;
    }

    /**
     * Only the outer request carries Headers. The two sub-requests are private and can be set only
     * through the setters below, which strip theirs.
     */
    static public class MultiFeedRequest extends SlyRequest {

        private FeedRequest Explore;
        private FeedRequest Friends;

        public MultiFeedRequest(Context context) {
            super(context);
        }

        public void setExplore(FeedRequest subRequest) {
            this.Explore = subRequest;
            // Nulling the nested headers makes Gson, with default settings, leave "Headers" out of
            // the sub-object. This mutates the passed FeedRequest itself, so reusing it afterwards
            // for a plain stream call would send no headers.
            this.Explore.headers = null;
        }

        public void setFriends(FeedRequest subRequest) {
            this.Friends = subRequest;
            this.Friends.headers = null;
        }

    }

    static public class MultiFeedResponse extends SlyResponse {
        public FeedResponse Explore;
        public FeedResponse Friends;
    }

    static public class FeedResponse extends SlyResponse
    {
        /**
         * Both lists start empty. If the server omits either key, the getters return an empty list
         * rather than null. They return the live list, not a copy.
         */
        public List<SecretPost> Secrets = new ArrayList<SecretPost>();

        @SerializedName("Promos")
        public List<Promo> promos = new ArrayList<Promo>();

        @SerializedName("ContinuationToken")
        public String continuationToken;

        /**
         * Null when the response carries no overlay. See Overlay.isValidOverlay for the type
         * strings that class recognizes.
         */
        @SerializedName("Overlay")
        public Overlay overlay;

        public List<Promo> getPromos() {
            return promos;
        }

        public List<SecretPost> getPosts() {
            return Secrets;
        }

        public Overlay getOverlay() {
            return overlay;
        }
    }

    static public class LoginResponse extends SlyResponse {
        /**
         * Reads the UnrecognizedDeviceId flag, which is false when the key is absent.
         */
        public boolean isUnrecognizedDeviceId() {
            return UnrecognizedDeviceId;
        }

        public SecretUser CurrentUser;
        public boolean UnrecognizedDeviceId;

        public SecretUser getCurrentUser() {
            return CurrentUser;
        }
    }

    static public class SignupResponse extends SlyResponse {
        private SecretUser CurrentUser;

        public SecretUser getCurrentUser() {
            return CurrentUser;
        }
    }

    static public class RequestPasswordChangeResponse extends SlyResponse {

    }

    static public class LoginRequest extends SlyRequest {
        public LoginRequest(Context context) {
            super(context);
        }

        /**
         * All fields are package-private, so only code in this package can fill a LoginRequest.
         * Null fields are not sent.
         */
        String Login;
        String Password;
        ClientLocation Location;
        String DeviceId;
        String PreferredLanguage;
        String SelectedCountryCode;
        String InstallId;
    }

    static public class SignupRequest extends SlyRequest {
        public SignupRequest(Context context) {
            super(context);
        }

        String Password;
        ClientLocation Location;
        String Email;
        String DeviceId;
        String PhoneNumber;
        String PreferredLanguage;
        String SelectedCountryCode;
        String InstallId;
    }

    static public class RequestPasswordChangeRequest extends SlyRequest {
        public RequestPasswordChangeRequest(Context context) {
            super(context);
        }

        String Login;
    }

    static public class LogoutRequest extends SlyRequest {
        public LogoutRequest(Context context) {
            super(context);
        }

        String ApnsDeviceToken;
    }

    static public class LogoutResponse extends SlyResponse {}

    static public class ReportContentRequest extends SlyRequest {
        public ReportContentRequest(Context context) {
            super(context);
        }

        public String Id;
        public String Reason;
    }

    static public class ReportContentResponse extends SlyResponse {}

    static public class LikeRequest extends SlyRequest {
        public LikeRequest(Context context) {
            super(context);
        }

        public String Id;
    }

    static public class LikeResponse extends SlyResponse {}

    static public class UnlikeRequest extends SlyRequest {
        public UnlikeRequest(Context context) {
            super(context);
        }

        public String Id;
    }

    static public class UnlikeResponse extends SlyResponse {}

    static public class LikeCommentRequest extends SlyRequest {
        public LikeCommentRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String CommentId;
    }

    static public class LikeCommentResponse extends SlyResponse {}

    static public class UnlikeCommentRequest extends SlyRequest {
        public UnlikeCommentRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String CommentId;
    }

    static public class UnlikeCommentResponse extends SlyResponse {}

    static public class UnlinkAllRequest extends SlyRequest {
        public UnlinkAllRequest(Context context) {
            super(context);
        }
    }

    static public class UnlinkAllResponse extends SlyResponse {
        /**
         * Reads as 0 when the server omits the key.
         */
        public int UnlinkCount;
    }

    static public class AnswerRequest extends SlyRequest {
        public AnswerRequest(Context context) {
            super(context);
        }

        String SecretId;
        String AnswerId;
    }

    static public class AnswerResponse extends SlyResponse {}

    static public class PostRequest extends SlyRequest {
        public PostRequest(Context context) {
            super(context);
        }

        /**
         * The primitive fields are always serialized even when never set. Lat and Lng go out as
         * 0.0, PollType as 0, and Den and HasImage as false. Null reference fields are omitted
         * instead.
         */
        boolean Den;
        boolean HasImage;
        String Message;
        ClientLocation Location;
        double Lat;
        double Lng;
        String ImageData;
        Face[] Faces;
        String ImageType;
        String ImageId;
        String ClientId;
        String ClientImageCdnUrl;
        int PollType;
    }

    static public class PostResponse extends SlyResponse {
        public SecretPost Secret;

        @SerializedName("ShouldInviteFriends")
        public boolean shouldInviteFriends;
        @SerializedName("ShouldRateApp")
        public boolean shouldRateApp;

        @SerializedName("RateAppUrl")
        public String rateAppUrl;
        @SerializedName("RateAppCopy")
        public RateAppCopy rateAppCopy;
    }
    
    static public class PostWarningResponse extends SlyResponse {
        /**
         * Parsed from the verify-post response. Because PreventPosting is a primitive, a missing
         * key reads as false.
         */
        public boolean PreventPosting;
        
        public String Message;
        public String Title;
        public String CancelButtonText;
        public String ProceedButtonText;
        
        public String SegmentId;
    }

    static public class PostWarningRequest extends SlyRequest {
        
        /**
         * Carries a subset of PostRequest's fields: Faces, ImageType, Message and HasImage. They
         * are package-private, so this package must fill them.
         */
        Face[] Faces;
        String ImageType;
        String Message;
        boolean HasImage;

        public PostWarningRequest(Context context) {
            super(context);
        }
    }

    static public class ImageSearchRequest extends SlyRequest {
        public ImageSearchRequest(Context context) {
            super(context);
        }

        String Query;
        String Message;
    }

    static public class ImageSearchResponse extends SlyResponse {
        public Image[] Images;
    }

    static public class InviteRequest extends SlyRequest {
        public InviteRequest(Context context) {
            super(context);
        }

        /**
         * Both fields are public, unlike ConnectContactsRequest, whose Contacts array is
         * package-private.
         */
        public OpaqueContact[] Contacts;
        public String SecretId;
    }

    static public class InviteResponse extends SlyResponse {}

    static public class DeleteRequest extends SlyRequest {
        public DeleteRequest(Context context) {
            super(context);
        }

        public String Id;
    }

    static public class DeleteResponse extends SlyResponse {}

    static public class DeleteCommentRequest extends SlyRequest {
        public DeleteCommentRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String CommentId;
    }

    static public class DeleteCommentResponse extends SlyResponse {}

    static public class BlockAuthorRequest extends SlyRequest {
        public BlockAuthorRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String CommentId;
    }

    static public class BlockAuthorResponse extends SlyResponse {}

    static public class CommentRequest extends SlyRequest {
        public CommentRequest(Context context) {
            super(context);
        }

        public String SecretId;
        public String Message;
    }

    static public class CommentResponse extends SlyResponse {
        /**
         * Besides the created comment, the response may carry a message and title. Each is null
         * when its key is absent.
         */
        public SecretComment Comment;
        public String ResponseMessage;
        public String ResponseTitle;
    }

    static public class ReloadPromoRequest extends SlyRequest{
        public ReloadPromoRequest(Context context) {
            super(context);
        }

        public String ContentId;
    }

    static public class ReloadPromoResponse extends SlyResponse{
        public PromoArguments Arguments;
    }

    static public class OpenRequest extends  SlyRequest{
        public OpenRequest(Context context) {
            super(context);
        }

        String Id;
    }

    static public class OpenResponse extends SlyResponse{
        public SecretPost Secret;
    }

    static public class UpdateLocationRequest extends SlyRequest{
        public UpdateLocationRequest(Context context) {
            super(context);
        }

        public ClientLocation Location;

    }

    static public class UpdateLocationResponse extends SlyResponse{}

    static public class ResendEmailVerificationRequest extends SlyRequest {
        public ResendEmailVerificationRequest(Context context) {
            super(context);
        }
    }

    static public class ResendEmailVerificationResponse extends SlyResponse {
    }

    static public class ResendPhoneVerificationRequest extends SlyRequest {
        public ResendPhoneVerificationRequest(Context context) {
            super(context);
        }
    }

    static public class ResendPhoneVerificationResponse extends SlyResponse {
    }

    public static class FbLoginRequest extends SlyRequest {

        public static final String SOURCE_LOGIN = "login";
        public static final String SOURCE_SIGNUP = "signup";
        public static final String SOURCE_PROMO = "promo";
        public static final String SOURCE_OVERLAY = "overlay";
        public static final String SOURCE_SETTINGS = "settings";

        public FbLoginRequest(Context context) {
            super(context);
        }

        @SerializedName("UserId")
        String userId;
        @SerializedName("AccessToken")
        String accessToken;
        /**
         * A primitive long, so it is sent as 0 if never set.
         */
        @SerializedName("Expiry")
        long expiry;
        @SerializedName("DeviceId")
        public String deviceId;
        @SerializedName("PreferredLanguage")
        String preferredLanguage;
        @SerializedName("SelectedCountryCode")
        String selectedCountryCode;
        @SerializedName("InstallId")
        public String installId;
        @SerializedName("Source")
        String source;
        /**
         * A primitive boolean, so it is always sent, as false unless set.
         */
        @SerializedName("Connect")
        boolean connect;
    }

    public static class FbLoginResponse extends SlyResponse {

        @SerializedName("UnrecognizedDeviceId")
        boolean unrecognizedDeviceId;
        @SerializedName("CurrentUser")
        SecretUser currentUser;

        /**
         * Package-private with no getter, so only code in this package can read the returned
         * token.
         */
        @SerializedName("LongLivedToken")
        String longLivedToken;

        public SecretUser getCurrentUser() {
            return currentUser;
        }

        public boolean isUnrecognizedDeviceId() {
            return unrecognizedDeviceId;
        }
    }

    /**
     * The keys inside the "Headers" body object. Any field left null is omitted under Gson's
     * default settings.
     */
    public static class Header {
        @SerializedName("X-Nonce")
        public String nonce;

        @SerializedName("X-App-Id")
        public String appIdHeader;

        @SerializedName("X-Client")
        public String clientHeader;

        @SerializedName("X-Whispr-Sid")
        public String sidHeader;
    }

    /**
     * The server-sent overlay in a feed response. Type and RequestDelaySeconds are filled by Gson
     * through the explicit no-arg constructor. The constants are static and never serialized.
     */
    public static class Overlay {

        public static final String OVERLAY_TYPE_WAITING = "waiting";
        public static final String OVERLAY_TYPE_INVITE_FRIENDS = "invite";
        public static final String OVERLAY_TYPE_CONNECT_FACEBOOK = "connect-facebook";
        public static final String OVERLAY_TYPE_CONNECT_CONTACTS = "connect-contacts";

        public Overlay() {

        }

        @SerializedName("Type")
        String type;
        /**
         * A primitive long, so it reads as 0 when the key is missing.
         */
        @SerializedName("RequestDelaySeconds")
        long requestDelaySeconds;


        public String getType() {
            return type;
        }

        public long getRequestDelaySeconds() {
            return requestDelaySeconds;
        }

        /**
         * Matches the four constants with case-sensitive equals called on each constant. So
         * "invite" returns true, "Invite" returns false, and null returns false without throwing.
         */
        public static boolean isValidOverlay(String overlayName) {
            if(OVERLAY_TYPE_CONNECT_FACEBOOK.equals(overlayName)
                    || OVERLAY_TYPE_INVITE_FRIENDS.equals(overlayName)
                    || OVERLAY_TYPE_WAITING.equals(overlayName)
                    || OVERLAY_TYPE_CONNECT_CONTACTS.equals(overlayName)) {
                return  true;
            }
            return false;
        }
    }

}
