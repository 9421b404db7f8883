/*
 * Shows a non-cancellable, untitled progress dialog from the horizontal_progress_bar layout on a
 * transparent window, with an optional caption, and dismisses it later. Each show call stores a
 * new Dialog in loader, so hideProgressDialog acts only on the latest one and throws if no show
 * call has run yet.
 */
package raltevo.eaglelive.Utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView

import raltevo.`in`.eaglelive.R

class DialogDottedProgess {
    internal lateinit var loader: Dialog
    fun hideProgressDialog() {
        loader.dismiss()
    }
    fun showProgressDialog(context: Context) {
        loader = Dialog(context)
        // Must be requested before setContentView, or the platform throws.
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loader.setContentView(R.layout.horizontal_progress_bar)
        loader.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        // Neither outside taps nor the back key close it; only hideProgressDialog does.
        loader.setCanceledOnTouchOutside(false)
        loader.setCancelable(false)
        loader.show()
    }
    fun showProgressDialogWithText(context: Context,text: String) {
        loader = Dialog(context)
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loader.setContentView(R.layout.horizontal_progress_bar)
        loader.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        val title1 = loader.findViewById<TextView>(R.id.tv_progressText)

        title1?.visibility = View.VISIBLE
        title1.text = text
        loader.setCanceledOnTouchOutside(false)
        loader.setCancelable(false)
        loader.show()
    }
    companion object{
        val sharedInstance = DialogDottedProgess()
    }
}
