package ly.secret.android.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

import ly.secret.android.chat.DBCreateUtil;
import ly.secret.android.chat.adapter.ChatInfoListAdapter;
import ly.secret.android.chat.model.ChatInfoListObjDB;
import ly.secret.android.china.R;
import ly.secret.android.utils.Log;

/**
 * The user's chats: the rows that chatInfoDb keeps, the latest updated first, shown by
 * ChatInfoListAdapter. Every touch goes to the adapter's swipe handler first, in window
 * coordinates: the 52 dp title bar sits above the list, as the adapter's touch offset expects.
 */
public class ChatInfoListActivity extends Activity {
    private static final String TAG = "ChatInfoListActivity";

    /** The secret a row's preview hands to MainActivity (with MainActivity.showSecretDetail). */
    public static SecretDetail secretDetail = new SecretDetail();

    public RefreshLayout refreshLayout;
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

    @Override
    protected void onResume() {
        super.onResume();
        try {
            List<ChatInfoListObjDB> rows = chatInfoDb.findAll(
                    Selector.from(ChatInfoListObjDB.class).orderBy("updateTime", true));
            adapter.setItems(new ArrayList<ChatInfoListObjDB>(rows));
            adapter.notifyDataSetChanged();
        } catch (DbException e) {
            Log.d(TAG, "chat database: " + e);
        }
    }

    /** A move the swipe handler takes as a swipe reaches the views as a cancel, so no row is clicked. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (adapter.swipeHandler.onTouch(listView, ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The busy indicator in the title bar, shown while a chat request is being answered. */
    public static class RefreshLayout {
        private final View indicator;

        RefreshLayout(View indicator) {
            this.indicator = indicator;
        }

        public void setRefreshing(boolean refreshing) {
            indicator.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** A secret to open: its id and whether it is a poll (currentType). */
    public static class SecretDetail {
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
