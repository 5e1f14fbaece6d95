/*
 * Shared app helpers whose only state is three statics. These are one Gson set up to skip Bitmap
 * fields, an atomic counter for PendingIntent request codes, and a SecureRandom used by
 * randomString and randomInRange. The rest are stateless wrappers over Android services, streams,
 * preferences and colours, and readStream builds on copyStream.
 */
package ly.secret.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {

    /**
     * One Gson for the whole app. Bitmap fields (Post.image, PendingSecretPost.mPendingImage) are
     * local only and are skipped both ways.
     */
    private static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // The match is on the field's declared type, so a Bitmap field is never
                    // written and is left at its default after fromJson.
                    return f.getDeclaredClass() == Bitmap.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No whole class is excluded.
                    return false;
                }
            })
            .create();

    /**
     * The counter starts at 0, so the first code is 1. incrementAndGet gives concurrent callers
     * distinct values without a lock, and the value wraps to negative after Integer.MAX_VALUE
     * calls.
     */
    private static final AtomicInteger requestCode = new AtomicInteger();

    private static final String RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static Gson getGson() {
        return gson;
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; the passive provider is not checked.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // Decoding once at the end, rather than per 4096-byte chunk, keeps intact any
            // multi-byte UTF-8 character that straddles a chunk boundary.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The installed versionName, or null when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags of 0 are enough, because versionName is part of the basic PackageInfo.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A fresh request code for each PendingIntent, unique within the process.
     */
    public static int nextRequestCode() {
        return requestCode.incrementAndGet();
    }

    /**
     * The total unread count: the last count the server reported (tickle or push).
     */
    public static int getUnreadCount(SharedPreferences prefs) {
        // The result is 0 until a count has been stored.
        return prefs.getInt("pref_notif_unread_count_server", 0);
    }

    /**
     * length random letters and digits.
     */
    public static String randomString(int length) {
        // Each character is drawn uniformly from the 62 in RANDOM_CHARS. Length 0 gives "", and a
        // negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Parses a server colour "RRGGBB" or "AARRGGBB", with or without a leading '#'.
     */
    public static int parseColor(String color) {
        // "ff0000" and "#ff0000" both parse to opaque red. Color.parseColor throws
        // IllegalArgumentException for any other form, and a null color throws
        // NullPointerException.
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomInRange(int min, int max) {
        // nextInt(n) gives 0 to n-1, hence the +1: min 3 and max 5 give nextInt(3), so the result
        // is 3, 4 or 5. A max below min makes nextInt throw.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * A new empty .jpg with a unique name in the app's external cache (where a camera app can
     * write it), or in its internal cache when there is no external storage.
     */
    public static File createTempImageFile(Context context) throws IOException {
        File dir = context.getExternalCacheDir();
        // createTempFile puts random digits between "image" and ".jpg" and creates the empty file,
        // so each call returns a new path; deleting it is up to the caller.
        return File.createTempFile("image", ".jpg", dir != null ? dir : context.getCacheDir());
    }

    /**
     * Copies every byte of in to out; the caller closes both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        // read may fill only part of the buffer, so only n bytes are written.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    public static void setBackgroundDrawable(android.view.View view, android.graphics.drawable.Drawable drawable) {
        view.setBackground(drawable);
    }
}
