/*
 * Shows an alert saying NFC is needed; its positive button opens the system NFC settings. The
 * launching activity is kept in a static field by newInstance and used by the click handler, so
 * newInstance must be called before the dialog is shown.
 */
package ralnonex.mon_e_badge.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import ralnonex.mon_e_badge.R;

public class NFCDialogFragment extends DialogFragment {

    static Activity activity;

    public static NFCDialogFragment newInstance(Activity activity2) {
        NFCDialogFragment frag = new NFCDialogFragment();
        activity = activity2;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle("NFC")
                .setMessage(R.string.message_nfc)
                .setPositiveButton(R.string.param_nfc,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                // NEW_TASK lets the settings screen be started from the stored
                                // activity reference as a separate task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Buttons are only available after the dialog is shown, so the gray tint is applied here.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.GRAY);
    }

}
