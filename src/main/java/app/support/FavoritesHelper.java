/*
 * Static helpers that add, test and remove rows in the Favourites content provider table, keyed by
 * the favourite's URI string. isFavorite and removeFavorite match only on fave_uri, so any row
 * with that URI string counts, whatever its server or type.
 */
package app.support;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public final class FavoritesHelper {

    public static void addFavorite(ContentResolver resolver, String scadaName, Uri uri,
                                   String favoriteType, String favoriteName, String objectName) {
        // The server id is looked up from the SCADA name through AppUtils before the insert.
        int serverId = AppUtils.getServerId(resolver, scadaName);
        final ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("fave_type", favoriteType);
        values.put("fave_name", favoriteName);
        values.put("fave_uri", uri.toString());

        // object_name is written only for a non-empty object name. Otherwise the column is left out of
        // the insert.
        if (!TextUtils.isEmpty(objectName)) {
            values.put("object_name", objectName);
        }

        // No duplicate check is made, so adding the same URI twice leaves two rows, and
        // removeFavorite deletes both together.
        resolver.insert(ScadaContract.Favourites.contentUri, values);
    }

    public static boolean isFavorite(ContentResolver resolver, Uri uri) {
        boolean isFav;
        String[] projection = { "_id" };
        String[] searchVals = { uri.toString() };
        String where = "fave_uri=?";

        Cursor cursor = resolver.query(ScadaContract.Favourites.contentUri, projection, where, searchVals, null);
        // Any count above zero, duplicates included, reports true.
        isFav = cursor.getCount() != 0;
        cursor.close();

        return isFav;
    }

    public static void removeFavorite(ContentResolver resolver, Uri uri) {
        String[] searchVals = { uri.toString() };
        String where = "fave_uri=?";
        resolver.delete(ScadaContract.Favourites.contentUri, where, searchVals);
    }
}
