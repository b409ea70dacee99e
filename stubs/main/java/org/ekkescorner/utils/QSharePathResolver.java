// Replacement for the outside QSharePathResolver, which no registry serves; written from its
// caller in MainActivity.
package org.ekkescorner.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class QSharePathResolver {

    /**
     * The file path that the content provider reports for the URI in its "_data" column, or null
     * where it reports none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column = cursor.getColumnIndex("_data");
            return column < 0 ? null : cursor.getString(column);
        } catch (Exception e) {
            return null;
        }
    }
}
