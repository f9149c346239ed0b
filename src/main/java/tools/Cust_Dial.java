/*
 * Builds and shows the app's styled dialogs from layouts, taking string resource ids for every
 * text. The message dialog closes itself when its single button is pressed, while the progress
 * dialog has no button, so the caller must keep the returned Dialog and dismiss it when the work
 * ends.
 */
package tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.syverio.amicare_s_pps.R;

public class Cust_Dial {

    /**
     * The button cancels rather than dismisses, so a cancel listener set by the caller on the
     * returned Dialog also fires.
     */
    public Dialog aff_dial(Context context, int titre, int message, int bouton) {
        final Dialog dialog;
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.cust_dial);
        TextView tv_title = (TextView) dialog.findViewById(R.id.dialog_title);
        tv_title.setText(titre);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
        text.setText(message);
        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button);
        dialogButton.setText(bouton);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
        return dialog;
    }

    public Dialog aff_prog_dial(Context context, int message) {
        Dialog dialog;
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.cust_prog_dial);
        TextView text = (TextView) dialog.findViewById(R.id.progress_dialog_title);
        text.setText(message);
        dialog.show();
        return dialog;
    }
}
