/*
 * Posts message notifications. Each showNotificationMessage call first makes sure the channel
 * exists, then wraps the caller's intent in a PendingIntent for the tap. It tries to fetch the
 * optional image with Picasso, picks big-picture or big-text style and posts under a time-based
 * id. isAppIsInBackground and playNotificationSound share no state with it.
 */
package raltevo.in.eaglelive.fcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import java.util.List;

import raltevo.in.eaglelive.R;

/**
 * Posts notifications on the channel MyFirebaseMessagingService uses and plays the notification
 * sound.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "EagleOpinion01";
    private final Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null; the loop is then skipped and the app counts as
        // in the background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the exact FOREGROUND importance counts, so a process that is merely visible
                // or running a foreground service is treated as background.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public void playNotificationSound() {
        // Any failure to find or play the default sound is printed and swallowed, so callers get
        // no exception from here.
        try {
            RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        // The short form passes no image, so its notification always uses the big-text style.
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    /**
     * The big picture is shown when the image loads; otherwise the text alone is posted.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't change its importance, so doing
            // this on every call is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "EagleOpinion", NotificationManager.IMPORTANCE_HIGH));
        }
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent an earlier call made
        // here and creates a new one carrying this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(timeStamp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        Bitmap bitmap = null;
        if (imageUrl != null) {
            try {
                // get() loads synchronously. Any failure, including Picasso refusing to run it on
                // the main thread, is printed and leaves bitmap null, so the text style is used.
                bitmap = Picasso.with(mContext).load(imageUrl).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        // The cast keeps the low 32 bits of the time. Calls in different milliseconds post
        // separate notifications, while two in the same millisecond share an id and the later
        // replaces the earlier.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
