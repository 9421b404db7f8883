/*
 * Splash screen that shows and animates the logo and name, then after 2400 ms opens MainActivity
 * or LoginActivity based on the stored login flag and finishes itself. It finishes at once,
 * without posting any delay, when it is launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT or when
 * StaticData.cancelScreenShare is set. The SessionManager is created before the delayed routing
 * reads it.
 */
package raltevo.`in`.eaglelive.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.Utils.StaticData

class SplashActivity : Activity() {

    lateinit var sessionManager: SessionManager


    override fun onCreate(savedInstanceState: Bundle?) {

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)

        val intent = this.intent
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            // An existing task was brought to front, so close this one
            finish()
        } else if (StaticData.cancelScreenShare) {
            // A set cancelScreenShare flag also closes the splash without routing anywhere.
            finish()
        } else {
            setContentView(R.layout.activity_splash)
            val logo = findViewById<ImageView>(R.id.splash_logo)
            val name = findViewById<ImageView>(R.id.name)

            logo.visibility = View.VISIBLE
            name.visibility = View.VISIBLE

            val nukeyIn = AnimationUtils.loadAnimation(this, R.anim.anticipate_overshoot)
            val moveDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)

            logo.startAnimation(nukeyIn)
            name.startAnimation(moveDown)
            // This lateinit field must be assigned here, before the delayed block reads it.
            sessionManager = SessionManager(this)

            // The 2400 ms delay keeps the animations visible before routing. Calling finish()
            // after startActivity removes the splash, so Back does not return to it.
            Handler().postDelayed({
                // Leaving the splash (Back) before the delay cancels the routing.
                if (isFinishing) return@postDelayed
                // isLogin is force-unwrapped, so a null value crashes here rather than falling
                // through to login.
                if (sessionManager.isLogin!!) {
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }, 2400)

        }
    }


}
