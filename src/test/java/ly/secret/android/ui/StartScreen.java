/*
 * Runs the app once against an ApiServer on a real HTTP port and reports what it draws. The
 * account comes from AppController, while the seed secrets are posted straight to the server's
 * JSON endpoints with HttpURLConnection, one under the app's own session id and two under a second
 * user's. Once the feed has rows, the decor view is rendered to a bitmap and the visible texts are
 * printed as an indented tree. The server is stopped in finally, whichever step fails.
 */
package ly.secret.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ly.secret.android.AppController;
import ly.secret.android.AppHost;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.china.R;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ApiServer;

/**
 * The start command's host (README "Start"; not part of the test run): starts the API server
 * stand-in (stubs/server) on the port in -Dport (default a free one), signs the app up through
 * AppController, puts a few secrets on the server from two users when it holds none, launches
 * MainActivity under Robolectric against it, waits for the first feed, writes the screen to
 * target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = AppHost.reset();
        // Integer.getInteger reads the port system property; 0 lets the OS choose, and getPort
        // then reports the port actually bound.
        ApiServer server = ApiServer.start(Integer.getInteger("port", 0));
        String base = "http://localhost:" + server.getPort();
        // Set before the controller is created, so the app's requests go to the server just
        // started.
        System.setProperty(SecretSoul.API_BASE_URL_PROPERTY, base);
        try {
            AppController controller = AppHost.controller(app);
            controller.signUp("me@example.com", null, "pw", null, "zh", "CN");
            AppHost.await(() -> SlyAccountManager.getInstance(app).isLoggedIn());
            if (server.secrets.isEmpty()) {
                // The app's own session id, so one of the seeded secrets belongs to the signed-in
                // user.
                String me = SlyAccountManager.getInstance(app).getSid();
                String other = signUp(base, "other@example.com");
                post(base, other, "今天终于鼓起勇气辞职了");
                post(base, me, "其实我一直很怕黑");
                post(base, other, "我偷偷学了三年钢琴，没人知道");
            }

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            ListView feed = (ListView) activity.findViewById(R.id.feed_list);
            AppHost.await(() -> feed.getAdapter().getCount() > 0);
            // Advances the main looper's clock by one second and runs whatever falls due, so
            // delayed UI work has happened before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View root = activity.getWindow().getDecorView();
            // The qualifiers give a 360 × 640 dp display at xhdpi, a density of 2, which is 720 ×
            // 1280 pixels.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("API server stand-in: " + base);
            System.out.println("Screen (" + root.getWidth() + "x" + root.getHeight() + ") written to "
                    + file.getAbsolutePath() + "; it shows:");
            printTexts(activity.findViewById(R.id.main_content_root), "  ");
        } finally {
            server.stop();
        }
    }

    /** Every text on screen, in view order (list rows numbered). */
    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE, or is wholly clipped off screen, ends the walk for its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            String inner = view instanceof ListView ? indent + "  " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (view instanceof ListView) {
                    // A ListView holds children only for visible rows, so child i is adapter
                    // position getFirstVisiblePosition() + i, not i.
                    System.out.println(indent + "- row " + (((ListView) view).getFirstVisiblePosition() + i));
                }
                printTexts(group.getChildAt(i), inner);
            }
        }
    }

    private static String signUp(String base, String email) throws Exception {
        String reply = call(base, "signup", "{\"Email\":\"" + email + "\",\"Password\":\"pw\"}");
        // The new user's session id is read from CurrentUser.Sid in the reply.
        return Util.getGson().fromJson(reply, com.google.gson.JsonObject.class)
                .getAsJsonObject("CurrentUser").get("Sid").getAsString();
    }

    private static void post(String base, String sid, String message) throws Exception {
        // The session id travels inside the JSON body's Headers object, not as an HTTP header.
        call(base, "post", "{\"Headers\":{\"X-Whispr-Sid\":\"" + sid + "\"},\"Message\":\"" + message + "\"}");
    }

    private static String call(String base, String name, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/_/" + name).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a failed seed call aborts
        // start and the finally block still stops the server.
        return Util.readStream(c.getInputStream());
    }
}
