// Replacement for the outside QShareUtils, which no registry serves; written from its callers in
// MainActivity, with only the members they call.
package org.ekkescorner.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.quamelia.scattexpert.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class QShareUtils {

    /** The content's display name, or null when there is none. */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        return queryString(resolver, uri, OpenableColumns.DISPLAY_NAME);
    }

    /** The column's value in the provider's first row for the URI, or null where there is none. */
    static String queryString(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int index = cursor.getColumnIndex(column);
            return index < 0 ? null : cursor.getString(index);
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies the content into the folder under its display name; the copy's path, or null. */
    public static String createFile(ContentResolver resolver, Uri uri, String folder) {
        String name = getContentName(resolver, uri);
        if (name == null || folder == null) {
            return null;
        }
        File file = new File(folder, name);
        try (InputStream input = resolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            input.transferTo(output);
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shares the file: a chooser for an ACTION_SEND intent carrying it as a FileProvider URI,
     * started for result so that the result reaches MainActivity.onActivityResult.
     */
    public static void sendFile(String path, String title, String mimeType, int requestId) {
        Activity activity = MainActivity.instance();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, title), requestId);
    }
}
