/*
 * Does its work per start command. From O on it first goes foreground with a low-importance
 * notification, then sends ADD_DEVICE_INFO through LoginApis. Only in the reply callback does it
 * parse the reply, broadcast the result and stop itself.
 */
package raltevo.`in`.eaglelive.services

import android.accounts.AccountManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.google.gson.Gson
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.apis.LoginApis
import raltevo.`in`.eaglelive.interfaces.NetworkInterface
import raltevo.`in`.eaglelive.models.BaseModel

/**
 * Sends the device id (stored by LoginActivity) and the Google account's e-mail to the server, then
 * broadcasts "deviceId" in-app: 1 when the server recorded the device, else 0.
 */
class GoogleAccountDetailService : Service() {

    private val channelId = "EagleLiveDevice"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, "Registration", NotificationManager.IMPORTANCE_LOW))
            startForeground(1, NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText("Registering this device").build())
        }
        val args = HashMap<String, String>()
        args["deviceId"] = SessionManager(this).getDeviceID()
        args["platform"] = "android"
        // An empty account array leaves email out of the request; with several Google accounts
        // only the first is sent.
        val accounts = AccountManager.get(this).getAccountsByType("com.google")
        if (accounts.isNotEmpty()) args["email"] = accounts[0].name
        LoginApis(args, HashMap()).execute(LoginApis.ADD_DEVICE_INFO, object : NetworkInterface {
            override fun callback(result: String) {
                // A reply Gson can't parse becomes null, and an empty reply also parses to null,
                // so both report 0 like any responseCode other than 1.
                val model = try {
                    Gson().fromJson(result, BaseModel::class.java)
                } catch (e: Exception) {
                    null
                }
                val deviceIntent = Intent("deviceId")
                // setPackage limits delivery to receivers in this app.
                deviceIntent.setPackage(packageName)
                deviceIntent.putExtra("deviceId", if (model?.responseCode == 1) 1 else 0)
                sendBroadcast(deviceIntent)
                // Stopping only after the broadcast keeps the service alive while the request is
                // in flight.
                stopSelf()
            }
        })
        // If the process dies before the reply, the system doesn't restart the service and no
        // broadcast is sent.
        return START_NOT_STICKY
    }
}
