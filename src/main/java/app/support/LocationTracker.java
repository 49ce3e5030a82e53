/*
 * Starts location tracking and forwards each fix to SyncService as a SET_USER_LOCATIONS intent.
 * The constructor picks a provider, registers this object for updates, shows the tracking
 * notification and sends the last known network location at once. showNotification and
 * cancelNotification manage that notification under id 101. showNotification posts nothing while
 * an active notification already uses the app's channel.
 */
package app.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.LocationNotificationActivity;

public class LocationTracker implements LocationListener {
    /**
     * Kept so that onLocationChanged can start SyncService.
     */
    private final Context context;
    private final LocationManager locationManager;

    /**
     * Requests location updates from the best available provider and shows
     * the tracking notification.
     *
     * @param context   The context within which to start service.
     */
    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager, nothing is registered and no notification is shown.
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // With enabledOnly true, only an enabled provider is returned. A null result falls
            // back to the passive provider.
            String providerName = locationManager.getBestProvider(criteria, true);
            // Asks for a minimum of 60 * 1000 ms and 20 metres between updates.
            locationManager.requestLocationUpdates(providerName != null ? providerName : LocationManager.PASSIVE_PROVIDER, 60 * 1000, 20, this);
            showNotification(context);
            // getLastKnownLocation returns null when no fix is known, and then the service gets a
            // null location extra.
            onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id that showNotification posts under.
        manager.cancel(101);
    }

    public static void showNotification(Context context) {
        Resources res = context.getResources();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

        // Matching is by channel id, so any active notification on that channel stops a second one
        // from being posted.
        for(StatusBarNotification notification : notifications) {
            if (notification.getNotification().getChannelId().equals(res.getString(R.string.channel_id))) return;
        }

        String title = res.getString(R.string.loc_notify_title);
        String message = res.getString(R.string.loc_notify_message);
        String channelId =  res.getString(R.string.channel_id);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // Tapping opens LocationNotificationActivity, and the PendingIntent is created immutable.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, LocationNotificationActivity.class), PendingIntent.FLAG_IMMUTABLE));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(2131623937);
        // Tapping does not clear it and it is marked ongoing; cancelNotification removes it.
        mBuilder.setAutoCancel(false);
        // A repost under id 101 updates the notification without alerting again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(true);
        mBuilder.setColor(res.getColor(R.color.colorPrimary, context.getTheme()));

        Drawable largeIconDrawable = ContextCompat.getDrawable(context, 2131623936);
        if (largeIconDrawable != null) {
            Bitmap largeIcon;
            // The drawable is drawn at its intrinsic size into an ARGB_8888 bitmap because
            // setLargeIcon takes a Bitmap.
            largeIcon = Bitmap.createBitmap(largeIconDrawable.getIntrinsicWidth(), largeIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(largeIcon);
            largeIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            largeIconDrawable.draw(canvas);
            mBuilder.setLargeIcon(largeIcon);
        }

        // With notifications turned off, the notification is built but not posted.
        if (notificationManager.areNotificationsEnabled()) notificationManager.notify(101, mBuilder.build());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix, including the constructor's first call, starts SyncService with the location
        // attached for the service to handle.
        Intent service = new Intent(context, SyncService.class);
        service.setAction("com.sollenex.android.apps.mobilescada.intent.SET_USER_LOCATIONS");
        service.putExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_USER_LOCATION", location);
        context.startService(service);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
