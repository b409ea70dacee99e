// Replacement for the outside QSharePathResolver, which no registry serves; written from its
// caller in MainActivity.
package org.ekkescorner.utils;

import android.content.Context;
import android.net.Uri;

public class QSharePathResolver {

    /**
     * The file path that the content provider reports for the URI in its "_data" column, or null
     * where it reports none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        return QShareUtils.queryString(context.getContentResolver(), uri, "_data");
    }
}
