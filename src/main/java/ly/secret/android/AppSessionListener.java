/*
 * Each reply arrives as a method call that passes the reply's int status first. Most callbacks
 * also pass the reqId of their request, so a listener can tell its own request's reply from
 * another's. A reply whose method a subclass doesn't override is dropped. Because this is a class
 * with empty bodies rather than an interface, a callback added here leaves every existing subclass
 * compiling.
 */
package ly.secret.android;

import java.util.ArrayList;

import ly.secret.android.model.ClientNotification;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.Popup;
import ly.secret.android.model.Promo;
import ly.secret.android.model.RateAppCopy;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.model.SecretUser;

/**
 * Replies that AppController hands on, one callback per request. Every callback is an empty no-op,
 * so subclasses override only the replies they need.
 */
public class AppSessionListener {
	public void onFeedResponse(int status, String reqId, boolean hasNewBeyondPosts,
			boolean hasNewCirclePosts, boolean isLoggedOut, long rateTimeRemaining) {
	}

	public void onContinuationResponse(int status, String reqId) {
	}

	/**
	 * Unlike most callbacks this has no reqId, so a listener can't match it to one request;
	 * unlinkCount is passed as given.
	 */
	public void onUnlinkAllResponse(int status, int unlinkCount) {
	}

	public void onCommentOnPostResponse(int status, String reqId, SecretComment comment,
			SecretPost parent, String title, String body) {
	}

	public void onLikeCommentResponse(int status, String reqId, SecretComment comment) {
	}

	public void onUnlikeCommentResponse(int status, String reqId, SecretComment comment) {
	}

	public void onRemoveCommentResponse(int status, String reqId) {
	}

	public void onPublishPostResponse(int status, String reqId, PendingSecretPost post,
			boolean shouldInviteFriends, boolean shouldShowRateDialog, RateAppCopy rateAppCopy) {
	}

	public void onReloadPromoResponse(int status, String reqId, Promo promo) {
	}

	/**
	 * This, onBlockCommentAuthorResponse, onLogoutResponse and onEmailCodeResponse carry only the
	 * status, with nothing to identify the request.
	 */
	public void onReportCommentResponse(int status) {
	}

	public void onBlockPostAuthorResponse(int status, String reqId) {
	}

	public void onReportPostReasonResponse(int status, String reqId) {
	}

	public void onUnsubscribeFromPostResponse(int status, String reqId) {
	}

	public void onSubscribeToPostResponse(int status, String reqId) {
	}

	public void onBlockCommentAuthorResponse(int status) {
	}

	public void onNotificationsResponse(int status, String reqId,
			ArrayList<ClientNotification> notifications) {
	}

	public void onMarkReadResponse(int status, String reqId, SecretPost post, String postId) {
	}

	public void onMarkNotificationsReadResponse(int status, String reqId) {
	}

	public void onRegisterDeviceResponse(int status, Popup popup) {
	}

	public void onUserResponse(int status, String reqId, SecretUser user) {
	}

	public void onDeleteSecretResponse(int status, String reqId, String postId) {
	}

	/**
	 * Has the same shape as onResendEmailVerificationResponse: an actionType string and a Promo in
	 * place of a reqId.
	 */
	public void onResendPhoneVerificationResponse(int status, String actionType, Promo promo) {
	}

	public void onSignUpResponse(int status, String reqId) {
	}

	public void onLogoutResponse(int status) {
	}

	public void onStatusResponse(int status, String statusId) {
	}

	public void onFriendCountResponse(int status, boolean countComplete, boolean streamReady,
			int numFriends) {
	}

	public void onVerificationRequestResponse(int status, String reqId) {
	}

	public void onResendEmailVerificationResponse(int status, String actionType, Promo promo) {
	}

	public void onConnectContactsResponse(int status, String reqId) {
	}

	public void onLoginResponse(int status, String reqId, boolean unrecognizedDeviceId) {
	}

	public void onEmailCodeResponse(int status) {
	}

	/**
	 * Adds phone and source to the arguments onLoginResponse receives.
	 */
	public void onFacebookLoginResponse(int status, String reqId, boolean unrecognizedDeviceId,
			String phone, String source) {
	}

	/**
	 * Carries the warning's title, message, button labels, warningId and the preventPosting flag,
	 * all for the subclass to show or act on.
	 */
	public void onPostWarningResponse(int status, String reqId, String title, String message,
			boolean preventPosting, String proceedButton, String cancelButton, String warningId) {
	}

	public void onImageSearchResponse(int status, String reqId) {
	}
}
