/*
 * Builds and shows a modal two-button dialog from the custom_dialog layout. It fills the title,
 * subtitle and button labels from the caller and wires the caller's click listeners. showDialog
 * must run before dismiss, because only showDialog assigns the dialog field that dismiss uses.
 * Each showDialog call replaces the stored dialog and view references, so dismiss closes only the
 * most recent dialog.
 */
package raltevo.in.eaglelive.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import raltevo.in.eaglelive.R;
import raltevo.in.eaglelive.helpers.SetFontsHelper;

public class ViewDialog {

    Dialog dialog;
    Button yesButton,noButton;
    TextView title,subTitle;

    /**
     * Valid only after showDialog has assigned the dialog field; before that the field is null.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void showDialog(Activity activity, String title, String subTitle, String yesButton, String noButton, View.OnClickListener yesButtonListener, View.OnClickListener noButtonListener){

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog, so it ends only when code such as
        // dismiss() closes it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);

        this.title		 = dialog.findViewById(R.id.tv_title);
        this.subTitle		 = dialog.findViewById(R.id.tv_sub_title);
        this.yesButton		 = dialog.findViewById(R.id.btn_yes);
        this.noButton		 = dialog.findViewById(R.id.btn_no);

        new SetFontsHelper(this.title,activity).setFont("Montserrat_Medium.ttf",Typeface.NORMAL);
        new SetFontsHelper(this.subTitle,activity).setFont("Montserrat_Medium.ttf",Typeface.NORMAL);
        new SetFontsHelper(this.yesButton,activity).setFont("Montserrat_Medium.ttf",Typeface.NORMAL);
        new SetFontsHelper(this.noButton,activity).setFont("Montserrat_Medium.ttf",Typeface.NORMAL);

        this.title.setText(title);
        this.subTitle.setText(subTitle);
        this.yesButton.setText(yesButton);
        this.noButton.setText(noButton);
        this.yesButton.setOnClickListener(yesButtonListener);
        // A null no-listener turns the dialog into a single-button notice: the no button is set to
        // GONE so it takes no layout space.
        if (noButtonListener!=null){
            this.noButton.setOnClickListener(noButtonListener);
        } else {
            this.noButton.setVisibility(View.GONE);
        }

        dialog.show();
    }
}
