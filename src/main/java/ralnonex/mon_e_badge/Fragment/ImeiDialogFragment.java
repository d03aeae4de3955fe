/*
 * Shows a non-cancelable alert with the message_imei text, whose web addresses become clickable;
 * pressing OK deletes imei.txt and client.txt through RWFile. newInstance stores the context and
 * an RWFile in static fields, which onCreateDialog and the OK handler read. It must therefore run
 * before the dialog is shown, and the latest call overrides earlier ones. onStart tints the OK
 * button gray.
 */
package ralnonex.mon_e_badge.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ralnonex.mon_e_badge.Class.RWFile;
import ralnonex.mon_e_badge.R;

public class ImeiDialogFragment extends DialogFragment {

    /**
     * These are static, so they are shared by every instance and hold whatever the last
     * newInstance call set.
     */
    private static RWFile mRWFile;
    private static Context mContext;

    public static DialogFragment newInstance(Context context) {
        ImeiDialogFragment frag = new ImeiDialogFragment();
        mRWFile = new RWFile(context);
        mContext = context;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        TextView myMsg = new TextView(mContext);
        SpannableString s = new SpannableString(mContext.getText(R.string.message_imei));
        // Linkify marks web addresses as URL spans, but they only respond to taps because the
        // LinkMovementMethod is set below.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        myMsg.setText(s);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setMovementMethod(LinkMovementMethod.getInstance());
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.attention)
            .setView(myMsg)
            .setCancelable(false)
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // Passes the two stored file names to RWFile so both are removed when the
                        // user acknowledges the alert.
                        String files[] = {"imei.txt","client.txt"};
                        mRWFile.deleteFile(files);
                    }
                })
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialog buttons exist only once the dialog is shown, which is why the color is set in
        // onStart rather than in onCreateDialog.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.GRAY);
    }

}
