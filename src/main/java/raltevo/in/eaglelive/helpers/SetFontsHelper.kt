/*
 * Loads a font file from the assets fonts folder and applies it, in normal or bold style, either
 * to the bound TextView or to a Button passed in.
 */
package raltevo.`in`.eaglelive.helpers

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.TextView

class SetFontsHelper(var textView: TextView, var context: Context) {
    fun setFont(fontName:String, typeFace:Int){
        val typeface = Typeface.createFromAsset(context.assets, "fonts/"+fontName)
        // 0 means normal and 1 means bold; any other value leaves the view's typeface unchanged.
        when(typeFace){
            0 -> textView.setTypeface(typeface, Typeface.NORMAL)
            1 -> textView.setTypeface(typeface, Typeface.BOLD);
        }
    }
    fun setFontButton(fontName:String, typeFace:Int, button: Button){
        val typeface = Typeface.createFromAsset(context.assets, "fonts/"+fontName)
        when(typeFace){
            0 -> button.setTypeface(typeface, Typeface.NORMAL)
            1 -> button.setTypeface(typeface, Typeface.BOLD)
        }
    }
}
