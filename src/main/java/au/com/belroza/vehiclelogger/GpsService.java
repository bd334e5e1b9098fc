/*
 * Runs trip logging as an Android service that clients bind to, and keeps a foreground
 * notification showing whether the trip is running or paused. Starting the service posts the
 * running notification. A bound client gets the service instance through LocalBinder and must call
 * initLogger before pauseTrip, resumeTrip or getLogger, because the tracker field stays null until
 * then. Pausing and resuming first forward to the tracker, then swap the notification, then record
 * an analytics event.
 */
package au.com.belroza.vehiclelogger;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.TripTracker;

public class GpsService extends Service {

    /**
     * Hands same-process clients the service object itself, so they call its methods directly
     * rather than through IPC.
     */
    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

    /**
     * Null until initLogger runs; a recreated service instance starts with it null again.
     */
    private TripTracker logger;
    private final IBinder binder = new LocalBinder();
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	updateNotification(true);
        // START_STICKY asks the system to recreate the service if it is killed; the recreated
        // instance shows the running notification even though its tracker is not yet set.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
    	// Passing true also removes the notification posted by startForeground.
    	stopForeground(true);
    }

    /**
     * Each call replaces the tracker, discarding whatever state the previous one held.
     */
    public void initLogger () {
	   	this.logger = new TripTracker();
    }
    
    public void pauseTrip () {
    	// The tracker is updated before the notification, so if the tracker throws, the
    	// notification keeps showing the old state.
    	logger.pauseTrip();
        updateNotification(false);
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Pause, AnalyticsProvider.AnalyticLabel.Gps);
    }
    
    public void resumeTrip () {
    	logger.resumeTrip();
		updateNotification(true);
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Resume, AnalyticsProvider.AnalyticLabel.Gps);
    }

    public TripTracker getLogger () {
    	return this.logger;
    }
    
    private void updateNotification(boolean playState) {	// Show the running/paused foreground notification for the trip.
        try {
        	Intent notifyIntent = new Intent(this, LoggerActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing LoggerActivity forward instead of
			// stacking a new copy on each tap.
			notifyIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	// Request code 0 and no flags give an equal PendingIntent on every call, so the system
        	// reuses the existing one.
        	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
            NotificationCompat.Builder builder;
            // The branches differ only in the small icon and the content text; both stay ongoing
            // and are not cancelled when tapped.
            if (playState) { // trip is running
            	Bitmap bm = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
				builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon_play)
					.setLargeIcon(bm)
					.setContentTitle(getString(R.string.trip_notification_title))
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setContentText(getString(R.string.trip_notification_content))
					.setAutoCancel(false);
            }
            else {
            	// pausing trip so update notification accordingly.
            	Bitmap bm = ((BitmapDrawable)getResources().getDrawable (R.drawable.ic_launcher)).getBitmap();
				builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon_pause)
					.setLargeIcon(bm)
					.setContentTitle(getString(R.string.trip_notification_title))
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setContentText(getString(R.string.trip_notification_paused_content))
					.setAutoCancel (false);
            }
			// Reusing one id makes each call replace the current notification; calling
			// startForeground while already in the foreground just updates it.
			startForeground(532571, builder.build());
        }
        catch (Exception ex) {
            // Notification failures are ignored.
        }
    }
}
