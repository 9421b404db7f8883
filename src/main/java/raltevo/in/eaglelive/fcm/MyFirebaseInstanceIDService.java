/*
 * Handles FCM token refreshes. The new token is saved in SessionManager and broadcast locally
 * under REGISTRATION_COMPLETE. The advertising id is then fetched off the main thread, and the
 * token, ad id, root flag and user data are posted to the server through UserApis.UPDATE_GCM. The
 * server call is made only for account type 2, and its response is only logged. The static
 * isEmulator and isRooted checks supply the isRooted parameter.
 */
package raltevo.in.eaglelive.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import raltevo.in.eaglelive.Utils.GetHeadersHelper;
import raltevo.in.eaglelive.Utils.SessionManager;
import raltevo.in.eaglelive.Utils.StaticData;
import raltevo.in.eaglelive.apis.UserApis;
import raltevo.in.eaglelive.interfaces.NetworkInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    SessionManager session;
    /**
     * Receives the UPDATE_GCM response. The literal string "null" is treated like a null result,
     * and neither case leads to any retry.
     */
    NetworkInterface registrationCallback = new NetworkInterface() {
        @Override
        public void callback(final String result) {
            if (result != null && !result.equals("null")) {
                Log.e(TAG, "Result: " + result);
            } else {
                Log.e(TAG, "Result: is null");
            }


        }
    };

    /**
     * The advertising id lookup blocks, so it runs in doInBackground, and sendRegistrationToServer
     * runs afterwards in onPostExecute. Any failure leaves adId null, which is sent as an empty
     * string so registration still goes ahead.
     */
    private void getAid(final String token) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String adId = null;
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    adId = idInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String adId) {
                if (adId != null) {
                    sendRegistrationToServer(token, adId);
                } else {
                    sendRegistrationToServer(token, "");
                }
            }
        }.execute();
    }

    /**
     * Treats the device as an emulator when the build product is one of the two SDK names or when
     * ANDROID_ID is absent.
     */
    public static boolean isEmulator(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || android_id == null;
    }

    /**
     * Returns true in three cases: test-keys in the build tags on a non-emulator, Superuser.apk in
     * /system/app on any device, or /system/xbin/su on a non-emulator. For example, an emulator
     * with test-keys and no Superuser.apk returns false.
     */
    public static boolean isRooted(Context context) {
        // get from build info
        boolean isEmulator = isEmulator(context);
        String buildTags = Build.TAGS;
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        // check if /system/app/Superuser.apk is available
        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        } else {
            file = new File("/system/xbin/su");
            return !isEmulator && file.exists();
        }

    }


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // The token is saved first, so it stays stored even if the broadcast or the server
            // step throws into the catch below.
            storeRegIdInPref(refreshedToken);

            Intent registrationComplete = new Intent(StaticData.REGISTRATION_COMPLETE);
            registrationComplete.putExtra("token", refreshedToken);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

            updateFCMtoSystem(refreshedToken);
        } catch (Exception e) {
            Log.e("test", "Failed to complete token refresh", e);
        }
    }


    private void updateFCMtoSystem(final String FCM) {
        getAid(FCM);
    }

    private void sendRegistrationToServer(String token, String adId) {
        session = new SessionManager(MyFirebaseInstanceIDService.this);
        if (session.getSavedUserGCMKey() != null && session.getSavedUserGCMKey().equalsIgnoreCase(token) && session.getUserAccountType() == 2) {
            // no early exit: the token is sent even when it is already saved
        }
        // Only account type 2 is registered with the server; other account types keep the token
        // locally only.
        if (session.getUserAccountType() == 2) {
            try {
                HashMap<String, String> mapParams = new HashMap<>();
                mapParams.put("userId", "" + session.getUserId());
                mapParams.put("gcmId", token);
                mapParams.put("appVerCode", "169");
                mapParams.put("adsId", adId);
                mapParams.put("mac_address", session.getMacAddress());
                // Root status is recomputed on every registration and sent as "1" or "0".
                if (isRooted(this)) {
                    mapParams.put("isRooted", "1");
                } else {
                    mapParams.put("isRooted", "0");
                }

                // We have to generate the header required for calling the web API's with all required security
                Context context = getApplicationContext();
                GetHeadersHelper getHeadersHelper = new GetHeadersHelper(context);
                HashMap<String, String> defaultHeaderMap = getHeadersHelper.getApiHeaders();

                UserApis userApis = new UserApis(mapParams, defaultHeaderMap);
                // The callback only logs the result.
                userApis.execute(UserApis.UPDATE_GCM, registrationCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void storeRegIdInPref(String token) {
        SessionManager session = new SessionManager(getApplicationContext());
        session.saveUserGCMKey(token);
    }
}
