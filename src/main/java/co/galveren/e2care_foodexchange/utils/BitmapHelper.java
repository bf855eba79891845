package co.galveren.e2care_foodexchange.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class BitmapHelper {

    /**
     * Deletes the image the URI points to, if it exists: a file:// URI deletes the file, a
     * content:// URI deletes the row through the content resolver. Returns whether it was deleted.
     */
    public static boolean deleteImageWithUriIfExists(Uri uri, Context context) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().delete(uri, null, null) > 0;
        }
        File file = new File(uri.getPath());
        return file.exists() && file.delete();
    }
}
