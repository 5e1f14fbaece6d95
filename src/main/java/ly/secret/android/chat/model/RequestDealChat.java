/*
 * HasAccepted defaults to false, so a body built without calling setHasAccepted refuses the
 * request; the chat id must be set in either case.
 */
package ly.secret.android.chat.model;

/**
 * Body of the deal-chat call (HttpNetUtil.URL_DEAL_CHAT): the asked user accepts or refuses a
 * chat request. The field names are the JSON keys.
 */
public class RequestDealChat {
	private String ChatId;
	private boolean HasAccepted;

	public void setChatId(String chatId) {
		ChatId = chatId;
	}

	public void setHasAccepted(boolean hasAccepted) {
		HasAccepted = hasAccepted;
	}
}
