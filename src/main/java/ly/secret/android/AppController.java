/*
 * Acts as one shared gateway between the app's screens and the background SlyService. Each public
 * action packs its arguments into a Bundle of "e_" keys, sends it under a request number through
 * SlyServiceConnection, and returns the request id that the connection hands back. Replies come
 * back through handleResponse under the same number. Some replies store feed continuation tokens
 * in the default SharedPreferences, and most are fanned out to every registered
 * AppSessionListener. Comment votes and removals change SecretCache first and tell
 * LocalDataUpdatesListeners at once. Read post ids are batched behind a delayed handler message,
 * and a SessionData object accumulates per-session counts and view durations.
 */
package ly.secret.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ly.secret.android.accounts.SlyAccountManager;
import com.google.common.base.Strings;
import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.LocalDataUpdatesListener;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.PollResult;
import ly.secret.android.model.PollResultGroup;
import ly.secret.android.model.Popup;
import ly.secret.android.model.Post;
import ly.secret.android.model.Promo;
import ly.secret.android.model.RateAppCopy;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPoll;
import ly.secret.android.model.SecretPost;
import ly.secret.android.model.SecretUser;
import ly.secret.android.model.SessionData;
import ly.secret.android.service.SlyService;
import ly.secret.android.service.SlyServiceConnection;
import ly.secret.android.service.SlyServiceConnection.ServiceResponseHandler;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.MixPanel;
import ly.secret.android.utils.SLYPhoneUtil;

/**
 * The service connection calls handleResponse for each reply, passing the same request number that
 * sendRequest used.
 */
public class AppController implements ServiceResponseHandler {
	/**
	 * Created in the constructor with this object as its response handler, so replies route back
	 * here.
	 */
	private SlyServiceConnection serviceConnection;
	/**
	 * Always the application context, because getInstance unwraps whatever context it is given.
	 */
	private Context context;

	private static AppController instance;
	private boolean bound;

	// Session Tracking Data
	private SessionData sessionData;
	private long sessionStart;
	private long sessionEnd;

	// View Timer Start
	private long viewStart;
	private long notificationStart;
	private long lightboxStart;

	/**
	 * Both listener lists are synchronized, and every notification loop iterates over an ArrayList
	 * copy, so a listener that registers or unregisters during a callback does not disturb the
	 * loop in progress.
	 */
	private final List<AppSessionListener> sessionListeners = Collections
			.synchronizedList(new ArrayList<AppSessionListener>());
	private final List<LocalDataUpdatesListener> localDataListeners = Collections
			.synchronizedList(new ArrayList<LocalDataUpdatesListener>());

	/**
	 * Holds post ids waiting to be reported as read. A set collapses repeated reads of one post,
	 * and ids leave it only when the response to request 20 lists them.
	 */
	private HashSet<String> pendingReadPostIds = new HashSet<String>();
	/**
	 * Message 1 on this handler is the delayed trigger for the read-post batch; queueReadPost and
	 * the constructor are what schedule it.
	 */
	private Handler markReadHandler = new MarkReadPostHandler(this);

	/**
	 * Private, so the single instance comes only from getInstance. Construction binds the service
	 * at once and schedules a first message 1 five seconds (5000 ms) later.
	 */
	private AppController(Context c) {
		context = c;
		serviceConnection = new SlyServiceConnection(c, this);
		bindService();

		markReadHandler.sendMessageDelayed(
				Message.obtain(markReadHandler, 1), 5000);
	}

	void bindService() {
		// BIND_AUTO_CREATE starts SlyService if it is not running, so requests can be queued on
		// the connection right after construction.
		context.bindService(new Intent(context, SlyService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * Lazily creates the instance on first use. Passing the application context keeps the
	 * singleton from holding on to an activity.
	 */
	public static AppController getInstance(Context context) {
		if (instance == null) {
			instance = new AppController(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * The contains check keeps a listener from being registered twice, so each callback reaches it
	 * once per response.
	 */
	public void addSessionListener(AppSessionListener sl) {
		if (!sessionListeners.contains(sl)) {
			sessionListeners.add(sl);
		}
	}

	public void removeSessionListener(AppSessionListener sl) {
		if (sessionListeners.contains(sl)) {
			sessionListeners.remove(sl);
		}
	}

	public void addLocalDataListener(LocalDataUpdatesListener ll) {
		if (!localDataListeners.contains(ll))
			localDataListeners.add(ll);
	}

	public void removeLocalDataListener(LocalDataUpdatesListener ll) {
		if (localDataListeners.contains(ll))
			localDataListeners.remove(ll);
	}

	/**
	 * Cancels the system notification and then clears the stored text for it. Ids 1, 2 and 3 each
	 * map to a preference key; any other id only cancels the notification.
	 */
	public void clearNotification(int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		switch (id) {
		case 1:
			editor.putString("pref_notif_stream_only", null).commit();
			break;
		case 2:
			editor.putString("pref_notif_secret_or_stream", null).commit();
			break;
		case 3:
			// For id 3 the badge count and the text are put on the same editor, so the single
			// commit on the next line writes both. For example, a badge of 7 becomes 0 together
			// with the cleared text.
			editor.putInt("pref_notif_unread_count_badge", 0);
			editor.putString("pref_notif_secret_or_notifs", null).commit();
			break;
		}
	}

	/**
	 * The notification id is postId.hashCode(), so this cancels only a notification that was
	 * posted under that same hash. Request 25 has no case in handleResponse, so no listener hears
	 * about its reply.
	 */
	public String dismissPostNotification(String postId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(postId.hashCode());

		Bundle b = new Bundle();
		b.putInt("e_post_group", 3);
		b.putString("e_post_id", postId);

		return sendRequest(25, b);
	}

	/**
	 * Debounces the sync: each call drops any pending message 1 and schedules a new one 5000 ms
	 * out. Three calls made 2 s apart therefore produce one message, 5 s after the last call.
	 */
	public void queueReadPost(String postId) {
		pendingReadPostIds.add(postId);
		markReadHandler.removeMessages(1);
		markReadHandler.sendMessageDelayed(
				Message.obtain(markReadHandler, 1), 5000);
	}

	/**
	 * Request 1 is the main feed refresh; the flag tells the service whether the user pulled to
	 * refresh.
	 */
	public String refreshPosts(boolean isPullRefresh) {
		Bundle b = new Bundle();
		b.putBoolean("e_pull_to_refresh", isPullRefresh);
		return sendRequest(1, b);
	}

	/**
	 * The logged-out feed reuses request 1, the refresh request, with a flag. The response reads
	 * e_logged_out back and hands it to onFeedResponse.
	 */
	public String refreshLoggedOutFeed() {
		Bundle b = new Bundle();
		b.putBoolean("e_logged_out", true);
		return sendRequest(1, b);
	}

	/**
	 * Feed type 1 is the friend feed and 2 is the beyond feed. A continuation exists only when the
	 * stored token is neither null nor empty; any other feed type gives false.
	 */
	public boolean hasContinuation(int feedType) {
		boolean hasContinuation = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		switch (feedType) {
		case 1:
			hasContinuation = !Strings.isNullOrEmpty(prefs.getString(
					"FRIEND_CONTINUATION", null));
			break;
		case 2:
			hasContinuation = !Strings.isNullOrEmpty(prefs.getString(
					"BEYOND_CONTINUATION", null));
			break;
		}

		return hasContinuation;
	}

	/**
	 * Sends the stored token for the chosen feed as request 8. Unknown feed types return null
	 * without sending anything. The token may be null when none is stored. The feed type goes
	 * along as e_f_t so the response knows which token to overwrite.
	 */
	public String fetchContinuation(int feedType) {
		Bundle b = new Bundle();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		switch (feedType) {
		case 1:
			b.putString("e_friend_cont_token",
					prefs.getString("FRIEND_CONTINUATION", null));
			break;
		case 2:
			b.putString("e_beyond_cont_token",
					prefs.getString("BEYOND_CONTINUATION", null));
			break;
		default:
			return null;
		}

		b.putInt("e_f_t", feedType);
		return sendRequest(8, b);
	}

	public String lovePost(SecretPost post) {
		// The counter is bumped without a null check, so startSession must already have created
		// sessionData.
		sessionData.secretsLoved++;
		Bundle b = new Bundle();
		b.putParcelable("e_post", post);
		return sendRequest(3, b);
	}

	public String unlovePost(SecretPost post) {
		Bundle b = new Bundle();
		b.putParcelable("e_post", post);
		return sendRequest(4, b);
	}

	/**
	 * Updates the cache and fires onVotesUpdated before the request is sent, so the vote shows at
	 * once. The server's answer arrives later through onLikeCommentResponse.
	 */
	public String likeComment(String postId, SecretComment comment) {
		SecretCache.likeComment(postId, comment);
		notifyLocalDataListeners(5);

		Bundle b = new Bundle();
		b.putParcelable("e_comment", comment);
		return sendRequest(5, b);
	}

	/**
	 * Same optimistic order as likeComment; event 6 also maps to onVotesUpdated.
	 */
	public String unlikeComment(String postId, SecretComment comment) {
		SecretCache.unlikeComment(postId, comment);
		notifyLocalDataListeners(6);

		Bundle b = new Bundle();
		b.putParcelable("e_comment", comment);
		return sendRequest(6, b);
	}

	/**
	 * The comment leaves the cache and onCommentsUpdated fires before the server is asked to
	 * delete it.
	 */
	public String removeComment(String postId, SecretComment comment) {
		SecretCache.removeComment(postId, comment);
		notifyLocalDataListeners(7);

		Bundle b = new Bundle();
		b.putParcelable("e_comment", comment);
		return sendRequest(7, b);
	}

	public String reportComment(SecretComment comment) {
		Bundle b = new Bundle();
		b.putParcelable("e_comment", comment);
		return sendRequest(17, b);
	}

	public String dismissPromo(Promo promo) {
		Bundle b = new Bundle();
		b.putParcelable("e_promos", promo);
		return sendRequest(22, b);
	}

	public String dismissPost(SecretPost post) {
		Bundle b = new Bundle();
		b.putParcelable("e_post", post);
		return sendRequest(32, b);
	}

	public String reloadPromo(Promo promo) {
		Bundle b = new Bundle();
		b.putParcelable("e_promos", promo);
		return sendRequest(23, b);
	}

	public String blockCommentAuthor(SecretComment comment) {
		Bundle b = new Bundle();
		b.putParcelable("e_comment", comment);
		return sendRequest(24, b);
	}

	public String blockPostAuthor(String postId) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		return sendRequest(34, b);
	}

	public String reportPostWithReason(String postId, String reason) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		b.putString("e_content_reason", reason);
		return sendRequest(33, b);
	}

	public String subscribeToPost(String postId) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		return sendRequest(35, b);
	}

	public String unsubscribeFromPost(String postId) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		return sendRequest(36, b);
	}

	/**
	 * Like lovePost, this counts into sessionData without a null check, so a session must be
	 * started first.
	 */
	public String commentOnPost(Post post, String message) {
		sessionData.commentsMade++;

		Bundle b = new Bundle();
		b.putParcelable("e_post", post);
		b.putString("e_message", message);
		return sendRequest(9, b);
	}

	public String publishSecret(PendingSecretPost post, int group) {
		// The pending post is put into the cache before the request goes out, so it can appear in
		// the feed while publishing is still in progress.
		SecretCache.addPendingPost(post);

		Bundle b = new Bundle();
		b.putParcelable("e_post", post);
		b.putInt("e_group", group);

		return sendRequest(10, b);
	}

	public String pullNotifications() {
		Log.d("anon", "调用了pullNotifications");
		// The reply to request 11 carries the list under e_notifs to onNotificationsResponse.
		return sendRequest(11, new Bundle());
	}

	/**
	 * The server echoes e_post_id and may return the post; both reach onMarkReadResponse.
	 */
	public String updateReadState(String postId, boolean markRead, int group,
			int feedType) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		b.putBoolean("e_mark_read", markRead);
		b.putInt("e_group", group);
		b.putInt("e_f_t", feedType);

		return sendRequest(12, b);
	}

	/**
	 * Request 37; its reply calls onSignUpResponse with only the status and request id.
	 */
	public String signUp(String emailAddress, String cellphoneNumber,
			String password, ClientLocation clientLocation, String clientLocale,
			String regionId) {
		Bundle b = new Bundle();
		b.putString("e_email", emailAddress);
		b.putString("e_phone", cellphoneNumber);
		b.putString("e_password", password);
		b.putParcelable("e_client_loc", clientLocation);
		b.putString("e_phone_region", regionId);
		b.putString("e_preferred_lang", clientLocale);

		return sendRequest(37, b);

	}

	/**
	 * Request 38; the reply's e_unrecog_id flag, false when absent, goes to onLoginResponse.
	 */
	public String logIn(String emailAddress, String password,
			ClientLocation clientLocation, String clientLocale, String regionId) {
		Bundle b = new Bundle();
		b.putString("e_email", emailAddress);
		b.putString("e_password", password);
		b.putParcelable("e_client_loc", clientLocation);
		b.putString("e_phone_region", regionId);
		b.putString("e_preferred_lang", clientLocale);

		return sendRequest(38, b);
	}

	public String sendEmailCode(String emailAddress) {
		Bundle b = new Bundle();
		b.putString("e_email", emailAddress);
		return sendRequest(39, b);

	}

	public String deleteSecret(String postId) {
		Bundle b = new Bundle();
		b.putString("e_post_id", postId);
		return sendRequest(21, b);
	}

	/**
	 * Request 13 has no case in handleResponse, so its reply is not passed to any listener. Logout
	 * handling also calls this.
	 */
	public String clearCache() {
		return sendRequest(13, new Bundle());
	}

	public String registerDevice(String pushToken, ClientLocation clientLocation,
			String installId) {
		Bundle b = new Bundle();
		b.putString("e_apns", pushToken);
		b.putParcelable("e_client_loc", clientLocation);
		b.putString("e_device_id", installId);

		return sendRequest(16, b);
	}

	/**
	 * The reply's e_count is passed to onUnlinkAllResponse.
	 */
	public String unlinkAll() {
		return sendRequest(26, new Bundle());
	}

	public String markNotificationsRead() {
		// Notifications are marked read locally before the server is asked to mark them read.
		SecretCache.markAllNotificationsRead();

		return sendRequest(19, new Bundle());
	}

	/**
	 * Returns null and sends nothing when no ids are pending. The ids are copied into an array but
	 * stay in the set until response 20 removes them, so a second call before that reply sends the
	 * same ids again.
	 */
	public String syncReadPosts() {
		String reqId = null;
		if (pendingReadPostIds.size() > 0) {
			Bundle b = new Bundle();
			b.putStringArray(
					"e_post_ids",
					pendingReadPostIds
							.toArray(new String[pendingReadPostIds.size()]));
			reqId = sendRequest(20, b);
		}

		return reqId;
	}

	public String resendPhoneVerification(String action, Promo promo) {
		Bundle b = new Bundle();
		b.putString("e_action_type", action);
		b.putParcelable("e_promo", promo);
		return sendRequest(30, b);
	}

	public String resendEmailVerification(String action, Promo promo) {
		Bundle b = new Bundle();
		b.putString("e_action_type", action);
		b.putParcelable("e_promo", promo);
		return sendRequest(31, b);
	}

	public String logout(String pushToken) {
		Bundle b = new Bundle();
		b.putString("e_token", pushToken);
		return sendRequest(27, b);
	}

	public String requestPhoneVerification(String phone) {
		// A number without a leading plus is passed through SLYPhoneUtil.normalizeNumber before
		// sending; one that already starts with "+" is sent as typed.
		if (!phone.startsWith("+"))
			phone = SLYPhoneUtil.normalizeNumber(phone, context);

		Bundle b = new Bundle();
		b.putString("e_phone", phone);
		return sendRequest(41, b);
	}

	public String requestEmailVerification(String email) {
		Bundle b = new Bundle();
		b.putString("e_email", email);
		return sendRequest(42, b);
	}

	public String connectContacts() {
		return sendRequest(43, new Bundle());
	}

	/**
	 * The post must be cached as a SecretPost that has a poll. Otherwise the cast or the field
	 * access throws. The local count is bumped only in groups marked updateOptimistically, and
	 * only when the poll is not answered yet.
	 */
	public String answerPoll(String pollOptionId, String postId) {
		SecretPost post = (SecretPost) SecretCache.getCachedItem(postId);
		SecretPoll poll = post.secretPoll;

		// Each optimistic group that lists the chosen option adds one to it, so an option shown in
		// two such groups rises in both.
		for (PollResultGroup pollResultGroup : poll.pollResultGroups) {
			if (pollResultGroup.updateOptimistically) {
				for (PollResult pollResult : pollResultGroup.pollResults) {
					if (pollResult.pollOption.id.equals(pollOptionId)) {
						if (!poll.answered) {
							pollResult.count++;
						}
					}
				}
			}
		}
		Bundle b = new Bundle();
		b.putString("e_answer", pollOptionId);
		b.putString("e_post_id", postId);

		return sendRequest(44, b);
	}

	public String checkPostWarning(PendingSecretPost post) {
		Bundle b = new Bundle();
		b.putParcelable("e_post", post);

		return sendRequest(45, b);
	}

	public String searchImages(String query, String clientQuery) {
		
		// The analytics event records the client query when one is given and falls back to the
		// server query, while both go into the request bundle.
		MixPanel.getInstance(context).trackEvent("Image Search Query", "Query",
				clientQuery != null ? clientQuery : query);
		Bundle b = new Bundle();
		b.putString("e_message", query);
		b.putString("e_query", clientQuery);
		return sendRequest(46, b);
	}

	/**
	 * Every action method ends here. A null bundle is replaced by an empty one, so the connection
	 * always receives a Bundle.
	 */
	public String sendRequest(int request, Bundle b) {
		if (b == null) {
			b = new Bundle();
		}

		return serviceConnection.sendRequest(request, b);
	}

	/**
	 * Events 5 and 6 both fire onVotesUpdated and event 7 fires onCommentsUpdated; any other
	 * number notifies no one.
	 */
	private void notifyLocalDataListeners(int eventType) {
		ArrayList<LocalDataUpdatesListener> listenerCopy = new ArrayList<LocalDataUpdatesListener>(
				localDataListeners);
		switch (eventType) {
		case 5:
			for (LocalDataUpdatesListener l : listenerCopy) {
				l.onVotesUpdated();
			}
			break;
		case 6:
			for (LocalDataUpdatesListener l : listenerCopy) {
				l.onVotesUpdated();
			}
			break;
		case 7:
			for (LocalDataUpdatesListener l : listenerCopy) {
				l.onCommentsUpdated();
			}
			break;
		}
	}

	/**
	 * Receives replies on the handler that SlyServiceConnection uses. Status is an HTTP code,
	 * compared against HTTP_OK where it matters. Request numbers with no case here are dropped
	 * silently.
	 */
	@Override
	public void handleResponse(int request, int status, String reqId,
			Bundle data) {

		ArrayList<AppSessionListener> listenerCopy = new ArrayList<AppSessionListener>(
				sessionListeners);

		Log.d("AppController", "Handling response for " + request);
		switch (request) {
		case 1:
			ArrayList<SecretPost> posts = data
					.getParcelableArrayList("e_posts");
			ArrayList<Promo> promos = data
					.getParcelableArrayList("e_promos");

			SharedPreferences.Editor prefEditor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			// A token overwrites the stored one only when it is non-empty, so a refresh that
			// returns no token keeps the old continuation available to hasContinuation.
			String friendCont = data
					.getString("e_friend_cont_token");
			if (!TextUtils.isEmpty(friendCont)) {
				prefEditor.putString("FRIEND_CONTINUATION", friendCont);
			}
			String beyondCont = data
					.getString("e_beyond_cont_token");
			if (!TextUtils.isEmpty(beyondCont)) {
				prefEditor.putString("BEYOND_CONTINUATION", beyondCont);
			}
			// apply writes asynchronously, so listeners may be told before the tokens reach disk.
			// The in-memory preferences already hold them.
			prefEditor.apply();

			int numBeyondResults = data.getInt(
					"e_beyond_new_posts_count", 0);
			int numCircleResults = data.getInt(
					"e_circle_new_posts_count", 0);

			boolean isLoggedOut = data.getBoolean("e_logged_out",
					false);

			long rateTimeRemaining = data.getLong("e_expiry", 0);

			for (AppSessionListener l : listenerCopy) {
				// The new-post counts are reduced to booleans; for example, 3 beyond posts and 0
				// circle posts give true and false.
				l.onFeedResponse(status, reqId, numBeyondResults > 0,
						numCircleResults > 0, isLoggedOut, rateTimeRemaining);
			}
			break;
		case 4:
			// Only failed love and unlove replies are tracked; successful ones need no action
			// here.
			if (status != HttpURLConnection.HTTP_OK) {
				MixPanel.getInstance(context).track("Unlove Thought Failed");
			}
			break;
		case 3:
			if (status != HttpURLConnection.HTTP_OK) {
				MixPanel.getInstance(context).track("Love Thought Failed");
			}
			break;
		case 8:
			// Unlike request 1, the token is written even when it is null. A null value removes
			// the key, so after the last page hasContinuation returns false. A missing e_f_t reads
			// as 0, and then nothing is written.
			int feedType = data.getInt("e_f_t");

			prefEditor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();

			switch (feedType) {
			case 1:
				prefEditor.putString("FRIEND_CONTINUATION",
						data.getString("e_friend_cont_token"));
				break;
			case 2:
				prefEditor.putString("BEYOND_CONTINUATION",
						data.getString("e_beyond_cont_token"));
				break;
			}

			prefEditor.apply();

			for (AppSessionListener l : listenerCopy) {
				l.onContinuationResponse(status, reqId);
			}
			break;
		case 26:
			int count = data.getInt("e_count");
			for (AppSessionListener l : listenerCopy) {
				l.onUnlinkAllResponse(status, count);
			}
			break;
		case 9:
			SecretComment comment = data
					.getParcelable("e_comment");
			String title = data.getString("e_title");
			String body = data.getString("e_message");
			SecretPost parent = data.getParcelable("e_post");

			for (AppSessionListener l : listenerCopy) {
				l.onCommentOnPostResponse(status, reqId, comment, parent, title, body);
			}
			break;
		case 5:
			comment = data.getParcelable("e_comment");

			for (AppSessionListener l : listenerCopy) {
				l.onLikeCommentResponse(status, reqId, comment);
			}
			break;
		case 6:
			comment = data.getParcelable("e_comment");

			for (AppSessionListener l : listenerCopy) {
				l.onUnlikeCommentResponse(status, reqId, comment);
			}
			break;
		case 7:
			for (AppSessionListener l : listenerCopy) {
				l.onRemoveCommentResponse(status, reqId);
			}
			break;
		case 10:
			PendingSecretPost publishedPost = data.getParcelable("e_post");

			boolean shouldInviteFriends = data
					.getBoolean("e_should_invite_friends");
			boolean shouldShowRateDialog = data
					.getBoolean("e_should_show_rate_dialog");
			RateAppCopy rateAppCopy = data
					.getParcelable("e_rate_copy");

			for (AppSessionListener l : listenerCopy) {
				l.onPublishPostResponse(status, reqId, publishedPost, shouldInviteFriends,
						shouldShowRateDialog, rateAppCopy);
			}

			break;
		case 23:
			Promo reloadedPromo = data.getParcelable("e_promos");

			for (AppSessionListener l : listenerCopy) {
				l.onReloadPromoResponse(status, reqId, reloadedPromo);
			}
			break;
		case 17:
			for (AppSessionListener l : listenerCopy) {
				l.onReportCommentResponse(status);
			}
			break;
		case 34:
			for (AppSessionListener l : listenerCopy) {
				l.onBlockPostAuthorResponse(status, reqId);
			}
			break;
		case 33:
			for (AppSessionListener l : listenerCopy) {
				l.onReportPostReasonResponse(status, reqId);
			}
			break;
		case 36:
			for (AppSessionListener l : listenerCopy) {
				l.onUnsubscribeFromPostResponse(status, reqId);
			}
			break;
		case 35:
			for (AppSessionListener l : listenerCopy) {
				l.onSubscribeToPostResponse(status, reqId);
			}
			break;
		case 24:
			for (AppSessionListener l : listenerCopy) {
				l.onBlockCommentAuthorResponse(status);
			}
			break;
		case 11:
			ArrayList notifications = data
					.getParcelableArrayList("e_notifs");
			for (AppSessionListener l : listenerCopy) {
				l.onNotificationsResponse(status, reqId, notifications);
			}
			break;
		case 12:
			String postId = data.getString("e_post_id");
			SecretPost post = data.getParcelable("e_post");
			for (AppSessionListener l : listenerCopy) {
				l.onMarkReadResponse(status, reqId, post, postId);
			}
			break;
		case 19:
			for (AppSessionListener l : listenerCopy) {
				l.onMarkNotificationsReadResponse(status, reqId);
			}
			break;
		case 16:
			Popup popup = data.getParcelable("e_popup");

			for (AppSessionListener l : listenerCopy) {
				l.onRegisterDeviceResponse(status, popup);
			}
			break;
		case 14:
			SecretUser user = data.getParcelable("e_user");
			for (AppSessionListener l : listenerCopy) {
				l.onUserResponse(status, reqId, user);
			}
			break;
		case 20:
			// Removes only the ids this sync sent, so ids queued while the request was in flight
			// stay pending for the next batch.
			for (String id : data.getStringArray("e_post_ids")) {
				if (pendingReadPostIds.contains(id)) {
					pendingReadPostIds.remove(id);
				}
			}
			break;
		case 21:
			postId = data.getString("e_post_id");
			for (AppSessionListener l : listenerCopy) {
				l.onDeleteSecretResponse(status, reqId, postId);
			}
			break;
		case 30:
			String actionType = data.getString("e_action_type");
			Promo promo = data.getParcelable("e_promo");
			for (AppSessionListener l : listenerCopy) {
				l.onResendPhoneVerificationResponse(status, actionType, promo);
			}
			break;
		case 37:
			for (AppSessionListener l : listenerCopy) {
				l.onSignUpResponse(status, reqId);
			}
			break;
		case 27:
			// Runs whatever the status. It removes the account, sends request 13, and wipes every
			// default preference, including continuation tokens and notification keys, before
			// telling listeners.
			SlyAccountManager.getInstance(context).removeAccount();
			clearCache();
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.clear().commit();
			for (AppSessionListener l : listenerCopy) {
				l.onLogoutResponse(status);
			}
			break;
		case 28:
			String statusId = data.getString("e_status_id");
			for (AppSessionListener l : listenerCopy) {
				l.onStatusResponse(status, statusId);
			}
			break;
		case 29:
			boolean countComplete = data.getBoolean("e_count_complete");
			boolean streamReady = data.getBoolean("e_stream_ready");
			int numFriends = data.getInt("e_num_friends");
			for (AppSessionListener l : listenerCopy) {
				l.onFriendCountResponse(status, countComplete, streamReady, numFriends);
			}
			break;
		case 41:
		// Phone and email verification requests share one callback, so a listener that needs to
		// tell them apart has to match on reqId.
		case 42:
			for (AppSessionListener l : listenerCopy) {
				l.onVerificationRequestResponse(status, reqId);
			}
			break;
		case 31:
			actionType = data.getString("e_action_type");
			promo = data.getParcelable("e_promo");
			for (AppSessionListener l : listenerCopy) {
				l.onResendEmailVerificationResponse(status, actionType, promo);
			}
			break;
		case 43:
			for (AppSessionListener l : listenerCopy) {
				l.onConnectContactsResponse(status, reqId);
			}
			break;
		case 38:
			boolean unrecognizedDeviceId = data.getBoolean("e_unrecog_id",
					false);
			for (AppSessionListener l : listenerCopy) {
				l.onLoginResponse(status,reqId,unrecognizedDeviceId );
			}
			break;
		case 39:
			for (AppSessionListener l : listenerCopy) {
				l.onEmailCodeResponse(status );
			}
			break;
		case 40:
			// Reads the same e_unrecog_id key as the login reply, but here the flag is passed as
			// unrecognizedPhone along with the phone and source.
			boolean unrecognizedPhone = data.getBoolean("e_unrecog_id", false);
			String phone = data.getString("e_phone");
			String source = data.getString("e_source");
			for (AppSessionListener l : listenerCopy) {
				l.onFacebookLoginResponse(status, reqId, unrecognizedPhone, phone, source);
			}
			break;
		case 45:
			String dialogTitle = data.getString("e_title");
			String dialogMessage = data.getString("e_message");
			String proceedButton = data
					.getString("e_proceed_button");
			String cancelButton = data
					.getString("e_cancel_button");
			String warningId = data.getString("e_warning_id");
			// preventPosting is false when the key is absent, so a warning without it lets the
			// listener offer to proceed.
			boolean preventPosting = data
					.getBoolean("e_prevent_posting");

			for (AppSessionListener l : listenerCopy) {
				l.onPostWarningResponse(status, reqId, dialogTitle, dialogMessage, preventPosting,
						proceedButton, cancelButton, warningId);
			}
			break;
		case 46:
			for (AppSessionListener l : listenerCopy) {
				l.onImageSearchResponse(status, reqId);
			}
			break;
		}
	}

	/**
	 * Replaces any earlier SessionData, so counts and durations start again from zero, and starts
	 * both the session clock and the view clock.
	 */
	public void startSession() {
		sessionData = new SessionData();
		sessionStart = System.currentTimeMillis();
		viewStart = System.currentTimeMillis();
	}

	/**
	 * Adds the time since viewStart to the feed's total and sets sessionDuration to end minus
	 * start. For example, with viewStart at 10,000 and now at 70,000, friendDuration grows by
	 * 60,000 ms. viewStart is not moved, so call resetViewTimer before timing the next view or the
	 * same span counts twice.
	 */
	public void stopTimer(int feedType) {
		if (sessionData != null) {
			sessionEnd = System.currentTimeMillis();
			long timeSpent = System.currentTimeMillis() - viewStart;

			switch (feedType) {
			case 1:
				sessionData.friendDuration += timeSpent;
				break;
			case 2:
				sessionData.exploreDuration += timeSpent;
				break;
			}

			sessionData.sessionDuration = sessionEnd - sessionStart;
		}
	}

	/**
	 * Like stopTimer but leaves the session end and duration untouched. Feed types other than 1
	 * and 2 add nothing.
	 */
	public void accumulateDuration(int feedType) {
		if (sessionData != null) {
			switch (feedType) {
			case 1:
				sessionData.friendDuration += (System.currentTimeMillis() - viewStart);
				break;
			case 2:
				sessionData.exploreDuration += (System.currentTimeMillis() - viewStart);
				break;
			}
		}
	}

	/**
	 * Measures from notificationStart, which is set only by startNotificationTimer and starts at
	 * zero, so that timer has to be started first.
	 */
	public void addNotificationDuration() {
		if (sessionData != null) {
			sessionData.notificationDuration += (System.currentTimeMillis() - notificationStart);
		}
	}

	/**
	 * Pairs with startLightboxTimer in the same way that addNotificationDuration pairs with the
	 * notification timer.
	 */
	public void addLightboxDuration() {
		if (sessionData != null) {
			sessionData.lightboxDuration += (System.currentTimeMillis() - lightboxStart);
		}
	}

	public void resetViewTimer() {
		viewStart = System.currentTimeMillis();
	}

	public void startLightboxTimer() {
		lightboxStart = System.currentTimeMillis();
	}

	public void startNotificationTimer() {
		notificationStart = System.currentTimeMillis();
	}

	/**
	 * Both read counters are silently skipped when no session has been started.
	 */
	public void countSecretRead() {
		if (sessionData != null) {
			sessionData.secretsRead++;
		}
	}

	public void countUnreadSecretRead() {
		if (sessionData != null) {
			sessionData.unreadSecretsRead++;
		}
	}
}
