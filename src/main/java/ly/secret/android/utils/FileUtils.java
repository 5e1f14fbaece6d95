package ly.secret.android.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where the app's image files go.
 */
public class FileUtils {

    /**
     * A file of that name in the shared pictures directory.
     */
    public static Uri getUriForFileName(String fileName) {
        // An empty name yields the Pictures directory itself.
        return Uri.fromFile(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                fileName));
    }
}
