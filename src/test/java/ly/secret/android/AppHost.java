/*
 * Test scaffolding shared by the Robolectric tests. reset clears static singletons and caches so
 * one test's state cannot reach the next, and startServer points the app at the API stub. bind and
 * controller answer AppController's bindService call, and await drives the main looper until
 * asynchronous work completes. Tests call reset first, then startServer or controller as needed.
 */
package ly.secret.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.china.CnConfig;
import ly.secret.android.model.SecretCache;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.provider.SlyDatabaseHelper;
import ly.secret.android.service.SlyService;
import ly.secret.android.utils.MixPanel;
import ly.secret.android.utils.S;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/**
 * Plays the host's part in tests: a fresh app state per test, SlyService built and bound for
 * AppController's bind intent, and the API server stand-in on a free port.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Drops the app's singletons left from an earlier test and empties the cache. */
    public static Application reset() {
        // Each listed class keeps its singleton in a static field named "instance". Setting it to
        // null makes the next getInstance build a fresh one.
        for (Class<?> c : new Class<?>[] {AppController.class, SlyAccountManager.class, SecretSoul.class,
                SlyDatabaseHelper.class, MixPanel.class, S.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A class without that field fails the test at once rather than keeping its old
                // singleton.
                throw new AssertionError(e);
            }
        }
        CnConfig.instance = null;
        SecretCache.clearAll();
        SecretCache.clearThirdSection();
        SecretCache.listeners.clear();
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the API stand-in and points the API base URL setting at it. */
    public static ApiServer startServer() {
        // Port 0 takes a free port, so no fixed port is needed.
        ApiServer server = ApiServer.start(0);
        // The property's name comes from SecretSoul, so the app's requests go to this port.
        System.setProperty(SecretSoul.API_BASE_URL_PROPERTY, "http://localhost:" + server.getPort());
        return server;
    }

    /** Answers AppController's bind intent with the given binder. */
    public static void bind(Application app, IBinder binder) {
        // Robolectric answers a bindService for exactly this intent with the given component and
        // binder, without starting a service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, SlyService.class), new ComponentName(app, SlyService.class), binder);
    }

    /** Binds a real SlyService and returns the controller over it. */
    public static AppController controller(Application app) {
        // create() runs onCreate, and onBind(null) hands back the binder the controller talks to.
        SlyService service = Robolectric.buildService(SlyService.class).create().get();
        bind(app, service.onBind(null));
        return AppController.getInstance(app);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10 s in nanoseconds; nanoTime is used because it is monotonic.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs the main looper's pending work, then sleeps 5 ms so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
