package app.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>IconCache</code> stores cached icons in an in-memory cache, backed by
 * files in the cache directory.
 */
public class IconCache {

    /**
     * Keyed by object name. The same name is used as the file name in the cache directory.
     */
    private static final ConcurrentHashMap<String, IconCacheEntry> cache = new ConcurrentHashMap<>();

    public static boolean saveIcon(Context context, String iconLoc, Bitmap icon) {
        File file = new File(getIconDir(context), iconLoc);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            // Returns false without touching the entry. The entry stays in flight until
            // cancelFetch or a later setIcon.
            return false;
        } finally {
            StreamUtils.closeQuietly(out);
        }

        // With no entry for this name, the icon goes only to disk, and getIcon reads it from there
        // later.
        IconCacheEntry entry = cache.get(iconLoc);
        if (entry != null) {
            entry.setIcon(new SoftReference<>(icon));
        }

        return true;
    }

    public static void cancelFetch(String iconLoc) {
        // Clearing the in-flight flag lets a later getIcon retry, within the entry's three-attempt
        // limit.
        IconCacheEntry entry = cache.get(iconLoc);
        if (entry != null)
            entry.resetInFlight();
    }

    private static File getIconDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * Fetches an icon based on its object name. If not present it will return
     * the default icon while fetching the actual icon into the cache
     * asynchronously.
     *
     * @param context       The context.
     * @param scadaName     The SCADA instance to fetch the icon from.
     * @param objectName    The object name of the icon.
     * @param defaultIcon   The default icon to show.
     * @param receiver      Optional result receiver to update.
     * @return The retrieved icon or the default.
     */
    public static Bitmap getIcon(Context context, String scadaName, String objectName, Bitmap defaultIcon, StatusReceiver receiver) {
        IconCacheEntry entry = getEntry(objectName);

        Bitmap icon = null;
        SoftReference<Bitmap> ref = entry.getIconRef();
        if (ref != null) icon = ref.get();
        // Icons read from disk are not put into the entry. After the soft reference is cleared,
        // each call reads the file again.
        if (icon == null) icon = loadIconFromDisk(context, objectName);

        // A fetch starts only when no icon was found and the entry permits one. The caller gets
        // defaultIcon in the meantime.
        if (icon == null && entry.tryBeginFetch()) {
            Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_ICON", null, context, SyncService.class);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
            if (receiver != null)
                intent.putExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER", receiver);
            context.startService(intent);
        }

        return (icon != null) ? icon : defaultIcon;
    }

    private static IconCacheEntry getEntry(String objectName) {
        IconCacheEntry iconCacheEntry = cache.get(objectName);
        if (iconCacheEntry == null) {
            iconCacheEntry = new IconCacheEntry();
            cache.put(objectName, iconCacheEntry);
        }

        return iconCacheEntry;
    }

    private static Bitmap loadIconFromDisk(Context context, String objectName) {
        File cacheFile = new File(getIconDir(context), objectName);
        if (cacheFile.exists()) {
            FileInputStream in = null;

            try {
                in = new FileInputStream(cacheFile);
                // decodeStream returns null for data that is not an image. That counts as missing
                // and can start a fetch.
                return BitmapFactory.decodeStream(in, null, null);
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                StreamUtils.closeQuietly(in);
            }
        }

        return null;
    }
}
