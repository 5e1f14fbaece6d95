/*
 * Before each test, the stub knows users "1", "2" and "3" and a session "sid1" for user "1", who
 * is also the signed-in user, and both local chat tables are emptied. Each test seeds chats with
 * chat, said and message and opens the list with start. It then drives the list with clicks,
 * dialogs or swipes. Finally it checks the visible rows with texts, the local tables with stored
 * and messages, and the stub's maps.
 */
package ly.secret.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.qihoo.messenger.util.MD5Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ly.secret.android.AppHost;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.chat.model.ChatContentObjDB;
import ly.secret.android.chat.model.ChatInfoListObjDB;
import ly.secret.android.chat.model.ResponseNotifyObj;
import ly.secret.android.chat.ui.ChatInfoListActivity;
import ly.secret.android.chat.ui.ChatViewActivity;
import ly.secret.android.chat.ui.FullScreenImageActivity;
import ly.secret.android.china.R;
import ly.secret.android.model.SecretUser;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.utils.Util;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/**
 * The chat list as the app joins it: ChatInfoListActivity over the rows the API server stand-in
 * (in-process) sends for the chats it holds. One server for the class: HttpNetUtil's URLs are
 * fixed when it is first used.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInfoListTest {
    private static ApiServer server;
    /**
     * Seconds since the epoch, taken once at class load, used as the base for every chat's update
     * time.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private Application app;
    private DbUtils db;
    private ChatInfoListActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServer() {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.reset();
        // The server outlives each test, so the previous test's chats are cleared; users and
        // sessions are simply overwritten.
        server.chats.clear();
        for (String id : new String[]{"1", "2", "3"}) {
            server.users.put(id, new ApiServer.User());
            server.users.get(id).id = id;
        }
        server.sessions.put("sid1", "1");
        SecretUser me = new SecretUser();
        me.Id = "1";
        me.Sid = "sid1";
        SlyAccountManager.getInstance(app).setCurrentUser(me);
        // Cleared so no row shows a notification badge unless a test sets one.
        MainActivity.chatNotifications = null;
        db = DBCreateUtil.getInstance().getDbUtils(app);
        // id > 0 matches every row, so each test starts with empty tables.
        db.delete(ChatInfoListObjDB.class, WhereBuilder.b("id", ">", 0));
        db.delete(ChatContentObjDB.class, WhereBuilder.b("id", ">", 0));
    }

    @Test
    public void rowsShowNewestFirstAcceptingActivatesTheChatAndDeletingRemovesIt() throws Exception {
        // Update times order the rows h2 (now), h1 (a minute ago), h3 (two minutes ago). h1 is
        // user 2's request to the signed-in user; the others are active.
        chat("h1", "2", "1", 1, NOW - 60);
        chat("h2", "1", "2", 2, NOW);
        chat("h3", "1", "3", 2, NOW - 120);
        message("h2", "\"Content\":\"在吗\"");
        start();
        assertEquals(List.of("秘密 h2", "秘密 h1", "秘密 h3"), texts(R.id.tv_secret_content));
        assertEquals(List.of("聊天中", "请求和你聊天", "聊天中"), texts(R.id.tv_status));

        // Row 1 is h1, the incoming request. Tapping it asks whether to accept, and the positive
        // button accepts.
        list.getChildAt(1).findViewById(R.id.rl_front).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting sets both the stored row and the stub's chat to status 2.
        AppHost.await(() -> stored("h1") != null && stored("h1").getStatus() == 2);
        assertEquals(2, server.chats.get("h1").status);
        assertEquals(app.getString(R.string.chat_had_agree), texts(R.id.tv_content).get(1));
        // The refresh indicator is hidden again once the accept call has finished.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chat_info_refresh).getVisibility());

        // Row 0 is h2. Confirming its delete removes the chat from the server and the local row
        // along with its stored messages.
        list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        AppHost.await(() -> stored("h2") == null && messages("h2") == 0);
        assertFalse(server.chats.containsKey("h2"));
        assertEquals(List.of("秘密 h1", "秘密 h3"), texts(R.id.tv_secret_content));

        server.chats.remove("h3"); // the other side deleted it
        message("h3", "\"Content\":\"再见\"");
        // The next load drops a chat the server no longer lists, along with its stored messages,
        // even though one was saved just before.
        start();
        assertEquals(List.of("秘密 h1"), texts(R.id.tv_secret_content));
        assertNull(stored("h3"));
        assertEquals(0, messages("h3"));
    }

    @Test
    public void rowsShowTheirTimeLabelPreviewAndBadge() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 4, 10, 5);
        long older = c.getTimeInMillis() / 1000;
        c.setTimeInMillis(NOW * 1000);
        // A time in the current year that is neither today nor yesterday: two days back, or two
        // days ahead when today is one of the year's first two days. For day 100 of the year it is
        // day 98.
        long thisYear = NOW + (c.get(Calendar.DAY_OF_YEAR) > 2 ? -2 : 2) * 86400;
        chat("h1", "1", "2", 2, NOW);
        chat("h2", "2", "1", 1, NOW - 86400);
        chat("h3", "1", "2", 2, thisYear);
        chat("h4", "1", "2", 2, older);
        message("h3", "\"Content\":\"旧消息\"");
        message("h3", "\"HasImage\":true");
        message("h1", "\"Content\":\"本地\"");
        // The notification list gives h1 three new messages.
        MainActivity.chatNotifications = Util.getGson().fromJson(
                "[{\"SecretId\":\"s-h1\",\"Chats\":[{\"ChatId\":\"h1\",\"NewMessageCount\":3}]}]",
                new TypeToken<List<ResponseNotifyObj>>() {}.getType());
        start();

        // The labels by age are: today as hour and minute, yesterday with its prefix, this year
        // with month and day, and older years with the full date.
        assertEquals(List.of(format("HH:mm", NOW), "昨天 " + format("HH:mm", NOW - 86400),
                format("MM月dd日 HH:mm", thisYear), "2020年03月04日 10:05"), texts(R.id.tv_time));
        // Only h3 shows the image label. The others show the stub's last message, even h1, which
        // also has a stored message.
        assertEquals(List.of("最后 h1", "最后 h2", app.getString(R.string.chat_info_type_img), "最后 h4"),
                texts(R.id.tv_content));
        // texts skips hidden badges, so only two rows show one, "3" before "1".
        assertEquals(List.of("3", "1"), texts(R.id.tv_chat_new_count));
    }

    @Test
    public void aSwipeLeftOpensOneRowAtATimeAndASwipeRightClosesIt() throws Exception {
        chat("h1", "1", "2", 2, NOW);
        chat("h2", "1", "2", 2, NOW - 1);
        start();
        // The open offset is 62 dp to the left, converted to pixels.
        float open = -62 * app.getResources().getDisplayMetrics().density;

        // Dragging row 0 leftward from x 250 to 150 opens it.
        swipe(0, 250, 150);
        assertEquals(open, front(0).getTranslationX(), 0.5f);
        // Opening row 1 closes row 0, so only one row is open at a time.
        swipe(1, 250, 150);
        assertEquals(0f, front(0).getTranslationX(), 0.5f);
        assertEquals(open, front(1).getTranslationX(), 0.5f);
        // Dragging back to the right closes row 1.
        swipe(1, 150, 250);
        assertEquals(0f, front(1).getTranslationX(), 0.5f);
    }

    @Test
    public void refusingDeletesTheRowAndItsMessages() throws Exception {
        chat("h1", "2", "1", 1, NOW);
        message("h1", "\"Content\":\"你好\"");
        start();

        list.getChildAt(0).findViewById(R.id.rl_front).performClick();
        // The negative button refuses the request, which deletes it on the server and locally,
        // just as a delete does.
        click(DialogInterface.BUTTON_NEGATIVE);
        AppHost.await(() -> stored("h1") == null && messages("h1") == 0);
        assertFalse(server.chats.containsKey("h1"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theOwnerOfARequestOnlyGetsAToast() throws Exception {
        // The request goes from the signed-in user to user 2, so it is the user's own request.
        chat("h1", "1", "2", 1, NOW);
        start();

        list.getChildAt(0).findViewById(R.id.rl_front).performClick();
        assertEquals(app.getString(R.string.chat_request_sent), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withTheSessionGoneADeleteFailsAndTheStoredRowsStay() throws Exception {
        chat("h1", "1", "2", 2, NOW);
        start();
        server.sessions.remove("sid1"); // the server refuses both calls

        list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // The toast is the sign that the refused delete call has come back.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.chat_delete_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.chats.containsKey("h1"));
        // After a failed delete, the row stays in the list and the chat stays on the server.
        assertEquals(1, list.getAdapter().getCount());

        // The list call is refused too, yet reopening still shows h1: a refused load leaves the
        // stored rows in place.
        start();
        assertEquals(List.of("秘密 h1"), texts(R.id.tv_secret_content));
    }

    @Test
    public void anActiveRowOpensItsChatAndThePreviewOpensTheSecret() throws Exception {
        chat("h1", "1", "2", 2, NOW);
        start();

        list.getChildAt(0).findViewById(R.id.rl_front).performClick();
        // An active row opens its chat, passing the chat and secret ids as extras.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("h1", chat.getStringExtra("chatID"));
        assertEquals("s-h1", chat.getStringExtra("secretID"));

        // Tapping the secret preview hands the secret to MainActivity through static fields:
        // showSecretDetail is set, and secretDetail carries the secret's id.
        list.getChildAt(0).findViewById(R.id.rl_secret).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.showSecretDetail);
        assertEquals("s-h1", ChatInfoListActivity.secretDetail.getSecretId());
        assertEquals(ChatInfoListActivity.secretDetail.pollType, ChatInfoListActivity.secretDetail.currentType);
    }

    @Test
    public void aPhotoRowShowsThePhotoBlurredKeepsItAndOpensItFullScreen() throws Exception {
        String url = "http://localhost:" + server.getPort() + "/img/search/p.png";
        // The photo is sent by user 2, the other side of chat h1; h2 is a plain row.
        said(chat("h1", "2", "1", 2, NOW), "2", "\"ImageCdnUrl\":\"" + url + "\"");
        chat("h2", "1", "2", 2, NOW - 1);
        start();

        // The blurred copy is cached in the files dir under the URL's MD5 followed by "blur". The
        // wait also requires the photo to have become clickable.
        File cache = new File(app.getFilesDir(), MD5Util.md5(url) + "blur");
        AppHost.await(() -> cache.exists()
                && shadowOf((View) list.getChildAt(0).findViewById(R.id.iv_photo)).getOnClickListener() != null);
        list.getChildAt(0).findViewById(R.id.iv_photo).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen activity receives the original URL, not the cached file.
        assertEquals(url, full.getStringExtra("url"));

        // the row's view goes to the avatar row before its blur task ends: the avatar stays
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        // getView(0) builds a photo row and starts its blur task. Reusing that view for position 1
        // turns it into the other row before the task ends.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        CountDownLatch tasksDone = new CountDownLatch(1);
        // The task runs on the serial executor, so a countDown queued behind it runs only after it
        // finishes. Idling the looper then delivers its result.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await();
        shadowOf(Looper.getMainLooper()).idle();
        // The late result must not reach the reused view, which therefore has no photo click
        // listener.
        assertNull(shadowOf((View) row.findViewById(R.id.iv_photo)).getOnClickListener());
    }

    @Test
    public void theSideMenuOpensTheChatsAndAHandedOverSecretOpensInTheLightbox() throws Exception {
        // Signing up through a real controller replaces "sid1" with a new sid, which the await
        // checks for.
        AppHost.controller(app).signUp("me@example.com", null, "pw", null, "zh", "CN");
        AppHost.await(() -> !"sid1".equals(SlyAccountManager.getInstance(app).getSid()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.side_menu_chats).performClick();
        assertEquals(ChatInfoListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The secret is posted straight to the stub under the new session.
        String id = post(SlyAccountManager.getInstance(app).getSid(), "秘密");
        ChatInfoListActivity.secretDetail.setSecretId(id);
        MainActivity.showSecretDetail = true;
        MainActivity opened = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating MainActivity consumes the hand-over: the flag is cleared, the post id is taken,
        // and the lightbox shows the secret's message once it has loaded.
        assertFalse(MainActivity.showSecretDetail);
        assertEquals(id, opened.currentPostId);
        AppHost.await(() -> opened.getLightbox().isVisible()
                && "秘密".equals(opened.getLightbox().getModalHolder().messageView.getText().toString()));
    }

    /** Opens the chat list and waits for the server's rows (or its refusal). */
    private void start() {
        // visible() attaches the window so the list lays out its rows.
        activity = Robolectric.buildActivity(ChatInfoListActivity.class).setup().visible().get();
        list = (ListView) activity.findViewById(R.id.chat_info_list);
        // The refresh indicator leaving the visible state marks the load as finished, whether the
        // server sent rows or refused.
        AppHost.await(() -> activity.findViewById(R.id.chat_info_refresh).getVisibility() != View.VISIBLE);
    }

    /**
     * A chat on the server from one user to another about the poll "s-<id>" ("秘密 <id>") of the
     * asked user; its last message, from the asked user, is "最后 <id>".
     */
    private static ApiServer.Chat chat(String id, String from, String to, int status, long updated) {
        ApiServer.Secret secret = new ApiServer.Secret();
        // The secret's id is "s-" plus the chat id, and it is authored by the asked user with poll
        // type 1.
        secret.id = "s-" + id;
        secret.authorId = to;
        secret.message = "秘密 " + id;
        secret.pollType = 1;
        server.secrets.put(secret.id, secret);
        ApiServer.Chat chat = new ApiServer.Chat();
        chat.id = id;
        chat.secretId = secret.id;
        chat.fromId = from;
        chat.toId = to;
        chat.status = status;
        chat.updated = updated;
        server.chats.put(id, chat);
        // The asked user speaks last, so the row's preview is "最后 <id>" unless a test adds more.
        said(chat, to, "\"Content\":\"最后 " + id + "\"");
        return chat;
    }

    /** A message from the user in the chat on the server, with the given JSON fields. */
    private static void said(ApiServer.Chat chat, String from, String fields) {
        // The fields are pasted in unescaped, so they must already be valid JSON members.
        chat.messages.add(JsonParser.parseString("{\"From\":\"" + from + "\"," + fields + "}").getAsJsonObject());
    }

    /** A stored message of the chat with the given JSON fields. */
    private void message(String chatId, String fields) throws Exception {
        // The JSON names map to ChatContentObjDB fields through the app's Gson, and saveOrUpdate
        // writes the row.
        db.saveOrUpdate(Util.getGson().fromJson("{\"ChatId\":\"" + chatId + "\"," + fields + "}",
                ChatContentObjDB.class));
    }

    /**
     * Returns the stored list row for the chat, or null when there is none.
     */
    private ChatInfoListObjDB stored(String chatId) {
        // Checked exceptions become AssertionError so these lookups can run inside await's
        // lambdas.
        try {
            return db.findFirst(Selector.from(ChatInfoListObjDB.class).where("chatId", "=", chatId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the number of stored messages the chat has.
     */
    private int messages(String chatId) {
        try {
            return db.findAll(Selector.from(ChatContentObjDB.class).where("chat_id", "=", chatId)).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses a button of the latest dialog, then idles so the work its handler posted to the main
     * looper runs.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> texts(int id) {
        // Idling first lets the list lay out pending adapter changes. Only rows currently laid out
        // are read, and only their visible views.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private View front(int row) {
        return list.getChildAt(row).findViewById(R.id.rl_front);
    }

    /** One finger across row (80 dp high, below the 52 dp title bar) from x0 to x1 over 100 ms. */
    private void swipe(int row, float x0, float x1) {
        float density = app.getResources().getDisplayMetrics().density;
        // Aims at the centre of the row in dp: for row 1, 52 + 80 + 40 = 172 dp down, then scaled
        // to pixels.
        float y = (52 + 80 * row + 40) * density;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves 10 ms apart spread the drag evenly over 100 ms.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        // Two seconds let the row's settle animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String post(String sid, String message) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + server.getPort() + "/_/post").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The sid travels in a "Headers" object inside the body; the message is not escaped.
        c.getOutputStream().write(("{\"Headers\":{\"X-Whispr-Sid\":\"" + sid + "\"},\"Message\":\"" + message
                + "\"}").getBytes(StandardCharsets.UTF_8));
        // The reply's Secret.Id is the new post's id.
        return JsonParser.parseString(Util.readStream(c.getInputStream())).getAsJsonObject()
                .getAsJsonObject("Secret").get("Id").getAsString();
    }

    private static String format(String pattern, long seconds) {
        // Seconds are turned into milliseconds, and the pattern is applied in the default time
        // zone and locale.
        return new SimpleDateFormat(pattern).format(seconds * 1000);
    }
}
