/*
 * Loads the chat list from the chat database first, so the screen fills at once, then replaces the
 * stored rows with the server's get-chats reply and reads them back. The adapter only ever draws
 * what the database holds: the reply reaches the screen by being saved and read again.
 * refreshLayout, chatInfoDb and secretDetail are public so other classes can reach them.
 */
package ly.secret.android.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ly.secret.android.chat.DBCreateUtil;
import ly.secret.android.chat.adapter.ChatInfoListAdapter;
import ly.secret.android.chat.model.ChatContentObjDB;
import ly.secret.android.chat.model.ChatInfoListObjDB;
import ly.secret.android.chat.model.ResponseGetChats;
import ly.secret.android.china.R;
import ly.secret.android.utils.HttpNetUtil;
import ly.secret.android.utils.Log;

/**
 * The user's chats: the rows that chatInfoDb keeps as the server sends them, the latest updated
 * first, shown by ChatInfoListAdapter. Every touch goes to the adapter's swipe handler first, in
 * window coordinates: the 52 dp title bar sits above the list, as the adapter's touch offset
 * expects.
 */
public class ChatInfoListActivity extends Activity {
    private static final String TAG = "ChatInfoListActivity";

    /** The secret a row's preview hands to MainActivity (with MainActivity.showSecretDetail). */
    public static SecretDetail secretDetail = new SecretDetail();

    public RefreshLayout refreshLayout;
    /**
     * Null when DBCreateUtil could not open the database; every read and write here goes through
     * it.
     */
    public DbUtils chatInfoDb;

    private ListView listView;
    private ChatInfoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_info_list);
        refreshLayout = new RefreshLayout(findViewById(R.id.chat_info_refresh));
        chatInfoDb = DBCreateUtil.getInstance().getDbUtils(this);
        listView = (ListView) findViewById(R.id.chat_info_list);
        adapter = new ChatInfoListAdapter(this, new ArrayList<ChatInfoListObjDB>(), listView);
        listView.setAdapter(adapter);
    }

    /**
     * Shows the stored rows, then asks the server for the user's chats: its rows replace the
     * stored ones. When the call fails, the stored rows stay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The stored rows show first, so the list is not empty while the request is out.
        showRows();
        refreshLayout.setRefreshing(true);
        new HttpUtils().send(HttpMethod.POST, HttpNetUtil.URL_GET_CHATS,
                HttpNetUtil.getRequestParams(this), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The indicator is hidden before parsing, so it goes away even if the
                        // reply cannot be used.
                        refreshLayout.setRefreshing(false);
                        try {
                            // A DbException part-way through leaves whatever rows were already
                            // deleted or saved, and showRows then shows that partial state.
                            replaceRows(new Gson().fromJson(responseInfo.result,
                                    ResponseGetChats.class).Chats);
                        } catch (DbException e) {
                            Log.d(TAG, "chat database: " + e);
                        }
                        // Reads back from the database rather than using the reply, so the rows
                        // shown and their order always match what is stored.
                        showRows();
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        refreshLayout.setRefreshing(false);
                        Log.d(TAG, "get-chats failed: " + msg);
                    }
                });
    }

    private void showRows() {
        try {
            // orderBy with true sorts descending, so the largest updateTime comes first; the
            // result is copied into a fresh list for the adapter.
            List<ChatInfoListObjDB> rows = chatInfoDb.findAll(
                    Selector.from(ChatInfoListObjDB.class).orderBy("updateTime", true));
            adapter.setItems(new ArrayList<ChatInfoListObjDB>(rows));
            adapter.notifyDataSetChanged();
        } catch (DbException e) {
            Log.d(TAG, "chat database: " + e);
        }
    }

    /** A chat the server no longer has goes with its messages, as the adapter's delete does. */
    private void replaceRows(List<ChatInfoListObjDB> chats) throws DbException {
        Set<String> kept = new HashSet<String>();
        for (ChatInfoListObjDB chat : chats) {
            kept.add(chat.getChatId());
        }
        List<ChatInfoListObjDB> rows = chatInfoDb.findAll(Selector.from(ChatInfoListObjDB.class));
        // Example: stored A and B, reply B and C. A's messages are deleted, rows A and B are both
        // deleted, then B and C are saved, so B keeps its messages.
        for (ChatInfoListObjDB row : rows) {
            if (!kept.contains(row.getChatId())) {
                chatInfoDb.delete(ChatContentObjDB.class,
                        WhereBuilder.b("chat_id", "=", row.getChatId()));
            }
            // Every stored row goes, kept or not, so the table ends up holding exactly the reply's
            // chats; a kept chat is written again by the loop below.
            chatInfoDb.delete(row);
        }
        for (ChatInfoListObjDB chat : chats) {
            chatInfoDb.saveOrUpdate(chat);
        }
    }

    /** A move the swipe handler takes as a swipe reaches the views as a cancel, so no row is clicked. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Called at the activity level, so the handler sees every event, down and up included,
        // before any view does.
        if (adapter.swipeHandler.onTouch(listView, ev)) {
            // The action is rewritten on the same event object before super passes it down the
            // view tree, so the list only sees the cancel.
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The busy indicator in the title bar, shown while the chats load or a request is answered. */
    public static class RefreshLayout {
        private final View indicator;

        RefreshLayout(View indicator) {
            this.indicator = indicator;
        }

        public void setRefreshing(boolean refreshing) {
            // INVISIBLE rather than GONE keeps the indicator's space, so the title bar does not
            // shift.
            indicator.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** A secret to open: its id and whether it is a poll (currentType). */
    public static class SecretDetail {
        /**
         * normalType and pollType are per-instance constants to compare currentType with;
         * currentType starts at 0, the normal type.
         */
        public final int normalType = 0;
        public final int pollType = 1;
        public int currentType;
        private String secretId;

        public String getSecretId() {
            return secretId;
        }

        public void setSecretId(String secretId) {
            this.secretId = secretId;
        }
    }
}
