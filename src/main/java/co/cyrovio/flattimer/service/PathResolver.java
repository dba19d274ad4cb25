package co.cyrovio.flattimer.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri that the audio chooser returns into the file path that is stored as a timer's
 * sound. A Uri with no readable file path is kept as it is.
 */
public class PathResolver {

    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return "default";
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        if (context != null && "content".equals(uri.getScheme())) {
            String[] projection = { MediaStore.Audio.Media.DATA };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    if (path != null) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return uri.toString();
    }
}
