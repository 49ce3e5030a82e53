/*
 * Fetch bookkeeping for one icon. tryBeginFetch allows at most three fetches, one at a time, and
 * none once an icon reference is set. setIcon and resetInFlight end the running fetch.
 */
package app.support;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class IconCacheEntry {
    private SoftReference<Bitmap> iconRef = null;
    private int retries = 0;
    private boolean inFlight = false;

    public boolean tryBeginFetch() {
        if (!inFlight && iconRef == null && retries < 3) {
            inFlight = true;
            ++retries;
            return true;
        }
        return false;
    }

    public SoftReference<Bitmap> getIconRef() {
        return iconRef;
    }

    public void resetInFlight() {
        inFlight = false;
    }

    public void setIcon(SoftReference<Bitmap> iconRef) {
        this.iconRef = iconRef;
        inFlight = false;
    }
}
