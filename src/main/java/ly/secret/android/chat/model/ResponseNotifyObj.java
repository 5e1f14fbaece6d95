/*
 * Gson fills it from SecretId and Chats, each null when its key is absent; ChatViewActivity takes
 * the first entry of chats as the chat to open for that secret.
 */
package ly.secret.android.chat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Unread chat counts for one secret, as the notify-chat call returns them.
 */
public class ResponseNotifyObj {
    @SerializedName("SecretId")
    private String secretId;
    @SerializedName("Chats")
    private List<ResponseNotifyCount> chats;

    public String getSecretId() {
        return secretId;
    }

    public List<ResponseNotifyCount> getChats() {
        return chats;
    }
}
