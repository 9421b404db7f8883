/*
 * Application subclass that publishes itself as a static instance in onCreate, starts Crashlytics
 * through Fabric, and lazily builds one Volley RequestQueue that addToRequestQueue feeds.
 * getInstance returns null until onCreate has run.
 */
package raltevo.`in`.eaglelive.activities

import android.app.Application
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

public class EagleLiveApplication : Application() {

    private var requestQueue: RequestQueue? = null

    /**
     * The queue is created on the first call from the application context and then reused, so
     * every caller shares one queue.
     */
    fun getRequestQueue(): RequestQueue? {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(applicationContext)
        return requestQueue

    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // set the default tag if tag is empty
        request.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)
        getRequestQueue()?.add(request)
}
    override fun onCreate() {
        super.onCreate()
        setInstance(this)
        Fabric.with(this, Crashlytics())
    }

    companion object {

        private var instance: EagleLiveApplication? = null
        /**
         * The simple class name, EagleLiveApplication, is the Volley tag used when a caller passes
         * an empty one.
         */
        private val TAG = EagleLiveApplication::class.java.simpleName

        private fun setInstance(app: EagleLiveApplication) {
            instance = app
        }

        @Synchronized
        fun getInstance(): EagleLiveApplication? {
            return instance
        }
    }
}
