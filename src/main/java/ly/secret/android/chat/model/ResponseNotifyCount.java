/*
 * Gson fills both fields from ChatId and NewMessageCount, and an absent count reads as 0. There
 * are only getters, so nothing changes it after parsing.
 */
package ly.secret.android.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * The number of unread messages in one chat.
 */
public class ResponseNotifyCount {
    @SerializedName("ChatId")
    private String chatId;
    @SerializedName("NewMessageCount")
    private int newMessageCount;

    public String getChatId() {
        return chatId;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }
}
