/*
 * Resolves which chat to show in onCreate, then keeps the screen in step with the chat database:
 * messages from the server are saved and always read back before they are shown. The chat is
 * looked for first among the ChatFriendObjDB rows, then in MainActivity.chatNotifications; when
 * neither yields one, the activity finishes at once. Sending waits for the server and then fetches
 * the whole chat again instead of adding the message locally.
 */
package ly.secret.android.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.api.SecretClient;
import ly.secret.android.chat.DBCreateUtil;
import ly.secret.android.chat.model.ChatContentObjDB;
import ly.secret.android.chat.model.ChatFriendObjDB;
import ly.secret.android.chat.model.ResponseGetChat;
import ly.secret.android.chat.model.ResponseNotifyObj;
import ly.secret.android.chat.model.ResponseSendChat;
import ly.secret.android.china.R;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.ui.widget.AdvancedEditText;
import ly.secret.android.utils.Log;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The conversation of one chat. It is opened from the chat list ("fromChatInfoListClick" with
 * "chatID" and "secretID") or from the lightbox's chat icon ("fromLightBoxMsgIconClick" with
 * "secretID"; the chat is the one kept for that secret, or else the one with unread messages for
 * it). It shows the messages kept in the chat database, fetches the chat from the server
 * (open-chat), keeps the new messages and shows them; the send button sends the typed text
 * (chat) and fetches the chat again.
 */
public class ChatViewActivity extends Activity {
    private static final String TAG = "ChatViewActivity";

    private DbUtils dbUtils;
    private SecretClient client;
    private String userId;
    /**
     * The partner row for chatId, which send_chat receives instead of chatId; it stays null if the
     * database lookup throws.
     */
    private ChatFriendObjDB chatFriend;
    private String chatId;

    /**
     * Mirrors the rows stored for chatId in id order; its size is what fetchMessages takes as the
     * number of messages already kept.
     */
    private final List<ChatContentObjDB> messages = new ArrayList<ChatContentObjDB>();
    private MessagesAdapter adapter;
    private AdvancedEditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        dbUtils = DBCreateUtil.getInstance().getDbUtils(this);
        // The cast reaches get_chat and send_chat, which SecretClientInterface does not declare.
        client = (SecretClient) SecretSoul.getInstance(this).getClient();
        userId = SlyAccountManager.getInstance(this).getUserId();

        adapter = new MessagesAdapter();
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        input = (AdvancedEditText) findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        String secretId = getIntent().getStringExtra("secretID");
        chatId = getIntent().getBooleanExtra("fromChatInfoListClick", false)
                ? getIntent().getStringExtra("chatID") : null;
        try {
            // Example: from the lightbox with secret S and a stored row (C, S), chatId becomes C.
            // With no such row, S's unread notifications supply C and a new row (C, S) is saved,
            // so the next visit finds it directly.
            chatFriend = dbUtils.findFirst(chatId != null
                    ? Selector.from(ChatFriendObjDB.class).where("chat_id", "=", chatId)
                    : Selector.from(ChatFriendObjDB.class).where("secret_id", "=", secretId));
            if (chatFriend != null) {
                chatId = chatFriend.getChat_id();
            } else {
                if (chatId == null) {
                    chatId = unreadChatOf(secretId);
                }
                if (chatId != null) {
                    chatFriend = new ChatFriendObjDB(chatId, secretId);
                    dbUtils.saveOrUpdate(chatFriend);
                }
            }
        } catch (DbException e) {
            Log.d(TAG, "chat database: " + e);
        }
        // Without a chat there is nothing to show or send to; the return stops onCreate before any
        // list is filled or request is made.
        if (chatId == null) {
            finish();
            return;
        }
        showKeptMessages();
        fetchMessages();
    }

    /** The first chat of the secret with unread messages, or null. */
    private static String unreadChatOf(String secretId) {
        if (MainActivity.chatNotifications != null) {
            for (ResponseNotifyObj notification : MainActivity.chatNotifications) {
                // A secret's entry counts only if it lists at least one chat, and its first chat
                // is taken. A null list or no matching secret gives null.
                if (notification.getSecretId().equals(secretId) && !notification.getChats().isEmpty()) {
                    return notification.getChats().get(0).getChatId();
                }
            }
        }
        return null;
    }

    private void showKeptMessages() {
        try {
            // orderBy with false sorts ascending, so the lowest id, the oldest stored message,
            // comes first, matching the server's oldest-first order.
            List<ChatContentObjDB> kept = dbUtils.findAll(Selector.from(ChatContentObjDB.class)
                    .where("chat_id", "=", chatId).orderBy("id", false));
            // Cleared and refilled in place because the adapter reads this same list.
            messages.clear();
            messages.addAll(kept);
            adapter.notifyDataSetChanged();
        } catch (DbException e) {
            Log.d(TAG, "chat database: " + e);
        }
    }

    /**
     * Messages only ever get added to a chat, so the ones past those already kept are new.
     */
    private void fetchMessages() {
        client.get_chat(userId, chatId, new Callback<ResponseGetChat>() {
            @Override
            public void success(ResponseGetChat responseGetChat, Response response) {
                if (responseGetChat.Messages == null) {
                    return;
                }
                try {
                    // Starts at the number already shown: with 5 kept and 8 returned, only indices
                    // 5, 6 and 7 are saved; if the server returns no more than are kept, nothing
                    // is saved.
                    for (int i = messages.size(); i < responseGetChat.Messages.size(); i++) {
                        dbUtils.saveOrUpdate(responseGetChat.Messages.get(i));
                    }
                } catch (DbException e) {
                    Log.d(TAG, "chat database: " + e);
                }
                showKeptMessages();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "open-chat failed: " + error);
            }
        });
    }

    private void send() {
        final String text = input.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // Disabled while the request is out so the text cannot be changed or sent twice; both
        // outcomes enable it again.
        input.setEnabled(false);
        client.send_chat(false, null, userId, chatFriend, text, new Callback<ResponseSendChat>() {
            @Override
            public void success(ResponseSendChat responseSendChat, Response response) {
                input.setEnabled(true);
                // Cleared only on success, so a failed send leaves the text for another try.
                input.setText("");
                // The sent message shows up once this fetch saves it as one more past the kept
                // count.
                fetchMessages();
            }

            @Override
            public void failure(RetrofitError error) {
                input.setEnabled(true);
                Toast.makeText(ChatViewActivity.this, R.string.chat_send_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public ChatContentObjDB getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** The user's own messages sit on the right, the other side's on the left. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView; every row is a single TextView, so the cast
            // also holds for recycled rows.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(ChatViewActivity.this)
                    .inflate(R.layout.chat_message_row, parent, false));
            ChatContentObjDB message = getItem(position);
            view.setText(message.isHasImage() ? getString(R.string.chat_info_type_img) : message.getText());
            view.setGravity(message.isOwner() ? Gravity.RIGHT : Gravity.LEFT);
            return view;
        }
    }
}
