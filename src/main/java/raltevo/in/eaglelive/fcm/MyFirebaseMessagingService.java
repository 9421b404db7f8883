/*
 * Turns incoming FCM messages into signals the user sees. While the app is in the foreground, a
 * notification payload is rebroadcast locally as PUSH_NOTIFICATION and a sound is played. A data
 * payload is read key by key, and its optional images are downloaded synchronously with Picasso
 * into the bm fields. sendNotificationToNotificationActivity then posts a high-importance
 * notification that opens HomeActivity, with an expanded custom view when the first image has
 * loaded. A single message can take both payload paths. Two helpers at the end hand text-only and
 * big-image notifications to NotificationUtils.
 */
package raltevo.in.eaglelive.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import raltevo.in.eaglelive.R;
import raltevo.in.eaglelive.Utils.SessionManager;
import raltevo.in.eaglelive.Utils.StaticData;
import raltevo.in.eaglelive.activities.HomeActivity;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private NotificationUtils notificationUtils;
    private NotificationManager mNotificationManager;
    private SessionManager session;
    /**
     * These values are kept on the service instance. handleDataMessage rewrites
     * push_notification_name for each data payload, but it only ever sets pushType to
     * "Notification".
     */
    private String pushNotificationType = "";
    private String push_notification_name = "None";
    private String push_notification_id = "None";
    private String push_notification_Exit_Screen = "None";
    private String pushType = "None";

    /**
     * These hold the downloaded push images. bm decides whether the expanded view is used, while
     * bm2 to bm4 are filled only when their URL keys are non-empty.
     */
    private Bitmap bm = null;
    private Bitmap bm2 = null;
    private Bitmap bm3 = null;
    private Bitmap bm4 = null;

    /**
     * These channel settings are used both to create the channel on Android O and later and to
     * build each notification.
     */
    String channelId = "EagleOpinion01"; // The id of the channel.
    CharSequence channelName = "EagleOpinion"; // The user-visible name of the channel.
    int channelImportance = NotificationManager.IMPORTANCE_HIGH; // importance of the channel


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage == null)
            return;
        session = new SessionManager(MyFirebaseMessagingService.this);
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification().getBody());

        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {

                handleDataMessage(remoteMessage);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }


    }

    private void handleNotification(String message) {
        // A notification payload does nothing here while the app is in the background, because FCM
        // shows such payloads in the system tray itself.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent(StaticData.PUSH_NOTIFICATION);
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(
                    getApplicationContext());
            notificationUtils.playNotificationSound();

        }
    }

    private void handleDataMessage(RemoteMessage remoteMessage) {

        Log.e(TAG, "push json: " + remoteMessage.toString());

        try {

            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");// for notification
            boolean isBackground = Boolean.parseBoolean(remoteMessage.getData().get("is_background"));
            String imageUrl = remoteMessage.getData().get("image");// for data
            String timestamp = remoteMessage.getData().get("timestamp");

            Bundle value = new Bundle();

            // Every data entry is copied into the Bundle as a string.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                value.putString(entry.getKey(), entry.getValue());
            }
            // Messages longer than 15 characters are cut to their first 14. For example, a
            // 20-character message keeps 14 characters, while a 15-character message is kept
            // whole. A null message leaves the name null.
            if (message != null && message.length() > 15)
                push_notification_name = message.substring(0, 14);
            else
                push_notification_name = message;

            try {
                // A null type value would throw in equalsIgnoreCase. The catch absorbs that, and
                // pushType keeps its earlier value.
                if (remoteMessage.getData().containsKey("push_notification_type")) {
                    if (remoteMessage.getData().get("push_notification_type").equalsIgnoreCase("notification"))
                        pushType = "Notification";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing or non-numeric is_image leaves the flag at 0, which takes the text-only
            // path.
            int is_image_available = 0;
            try {
                is_image_available = Integer.parseInt(remoteMessage.getData().get("is_image"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (is_image_available == 1) {
                // Picasso's get() downloads on the calling thread. FCM calls onMessageReceived off
                // the main thread, so that blocking call is allowed here.
                try {
                    Log.e(TAG, remoteMessage.getData().get("image_url"));
                    bm = Picasso.with(this)
                            .load(remoteMessage.getData().get("image_url"))
                            .placeholder(R.drawable.bg_push)
                            .get();

                    // Each extra image is loaded only when its key holds a non-empty URL.
                    if (remoteMessage.getData().containsKey("image_url2") && remoteMessage.getData().get("image_url2") != null && !remoteMessage.getData().get("image_url2").isEmpty()) {
                        bm2 = Picasso.with(this)
                                .load(remoteMessage.getData().get("image_url2"))
                                .placeholder(R.drawable.bg_push)
                                .get();
                    }

                    if (remoteMessage.getData().containsKey("image_url3") && remoteMessage.getData().get("image_url3") != null && !remoteMessage.getData().get("image_url3").isEmpty()) {
                        bm3 = Picasso.with(this)
                                .load(remoteMessage.getData().get("image_url3"))
                                .placeholder(R.drawable.bg_push)
                                .get();
                    }

                    if (remoteMessage.getData().containsKey("image_url4") && remoteMessage.getData().get("image_url4") != null && !remoteMessage.getData().get("image_url4").isEmpty()) {
                        bm4 = Picasso.with(this)
                                .load(remoteMessage.getData().get("image_url4"))
                                .placeholder(R.drawable.bg_push)
                                .get();
                    }

                    sendNotificationToNotificationActivity(remoteMessage, 1);

                } catch (Exception e) {
                    e.printStackTrace();
                    sendNotificationToNotificationActivity(remoteMessage, 0);
                }
            } else {
                Log.e(TAG, "else");
                sendNotificationToNotificationActivity(remoteMessage, 0);

            }

        } catch (Exception e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        }
    }

    private void sendNotificationToNotificationActivity(RemoteMessage remoteMessage, int is_image_available) {
        try {

            String activity = remoteMessage.getData().get("activity");
            String message = remoteMessage.getData().get("message");
            String next_screen = remoteMessage.getData().get("next_screen");
            String action = remoteMessage.getData().get("action");
            String action_intent = remoteMessage.getData().get("action_intent");
            String full_next_screen = remoteMessage.getData().get("full_next_screen");
            String full_screen_action_type = remoteMessage.getData().get("full_screen_action_type");
            String full_screen_action_content = remoteMessage.getData().get("full_screen_action_content");

            int id = 0;

            // A non-numeric id throws NumberFormatException. The catch at the end of the method
            // absorbs it, and no notification is posted.
            if (remoteMessage.getData().containsKey("id")) {
                id = Integer.parseInt(remoteMessage.getData().get("id"));
            }

            Random r = new Random();
            // nextInt(999) gives 0 to 998, so 2 to 1000 is added to the payload id. For example,
            // id 10 gives 12 to 1010, so repeated pushes with the same id usually get different
            // notification slots instead of replacing each other.
            int notificationID = id + r.nextInt(999) + 2;

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.big_pic_notification);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. Calling this again with the same channel id does
            // not create a duplicate channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, channelImportance);
                notificationManager.createNotificationChannel(mChannel);
            }

            Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
            notificationIntent.putExtra("message", message);
            // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already on top of its task, which
            // then receives the message through onNewIntent instead of being recreated.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The notification id is the request code, so each notification keeps its own pending
            // intent and opens with its own message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Eagle Opinion")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setChannelId(channelId)
                    .build();

            // The custom expanded view is attached only when images were reported and bm is
            // non-null. Otherwise the big-text style stays in place.
            if (is_image_available == 1 && bm != null) {
                // bigContentView is used only above API 15, which is the version
                // ICE_CREAM_SANDWICH_MR1 names.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String message2 = remoteMessage.getData().get("message2");
                    contentView.setImageViewBitmap(R.id.iv_push_image, bm);
                    contentView.setTextViewText(R.id.tv_header1, message);
                    // The second header line is shown only when message2 has non-blank text; null,
                    // empty or whitespace-only text hides it.
                    if (message2 != null && !message2.isEmpty() && !message2.trim().equalsIgnoreCase("")) {
                        contentView.setViewVisibility(R.id.tv_header2, View.VISIBLE);
                        contentView.setTextViewText(R.id.tv_header2, message2);
                    } else {
                        contentView.setViewVisibility(R.id.tv_header2, View.GONE);
                    }

                    try {
                        notification.bigContentView = contentView;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // Assigning flags replaces any flags the builder set, leaving only auto-cancel, so a
            // tap removes the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "SEND NOTIFICATION TO NOTIFICATION ACTIVITY");
    }


    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message,
                                         String timeStamp, Intent intent) {

        notificationUtils = new NotificationUtils(context);
        // NEW_TASK lets an activity start from this non-activity context, and CLEAR_TASK clears
        // the existing task before the target activity opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message,
                                                     String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }
}
