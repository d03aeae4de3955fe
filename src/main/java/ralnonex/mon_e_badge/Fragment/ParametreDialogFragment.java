/*
 * Builds the settings dialog: switches for NFC and BLE, three preset range buttons, and minus and
 * plus buttons for a manual gain between 50 and 100. Every control edits a Parametre loaded from
 * file when the dialog is created. Save pushes the values to CAPSULE_BLE (start or stop NFC and
 * BLE, set the gain), then writes the file and closes the dialog. Cancel only closes it. Presets
 * 1, 2 and 3 display gains 78, 84 and 100, while a manual gain is stored as its negative.
 */
package ralnonex.mon_e_badge.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import capsule.nfc_ble.CAPSULE_BLE;

import ralnonex.mon_e_badge.Class.Parametre;
import ralnonex.mon_e_badge.R;

public class ParametreDialogFragment extends DialogFragment {

    Parametre parametre;
    /**
     * Mirrors the number shown in the gain field and bounds the minus and plus buttons; the switch
     * below replaces its initial 50.
     */
    Integer gainText = 50;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogLayout;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        dialogLayout = inflater.inflate(R.layout.activity_parametre, null);
        parametre = new Parametre(getContext());
        final Switch nfc = dialogLayout.findViewById(R.id.switch_nfc);
        final Switch ble = dialogLayout.findViewById(R.id.switch_ble);
        final Button bas = dialogLayout.findViewById(R.id.portee_bas);
        final Button moyen = dialogLayout.findViewById(R.id.portee_moyen);
        final Button eleve = dialogLayout.findViewById(R.id.portee_eleve);
        final Button saveParam = dialogLayout.findViewById(R.id.btnSaveParam);
        final Button cancelParam = dialogLayout.findViewById(R.id.btnCancelParam);
        final Button boutonMoins = dialogLayout.findViewById(R.id.boutonMoins);
        final Button boutonPlus = dialogLayout.findViewById(R.id.boutonPlus);
        final TextView gain = dialogLayout.findViewById(R.id.gain);
        //Parametre

        nfc.setChecked(parametre.getParamNfc());
        ble.setChecked(parametre.getParamBle());
        // Restores the display from the stored range: 2 highlights the middle button and shows 84,
        // and a stored -84 falls to the default branch and shows 84 with no button highlighted.
        switch (parametre.getParamPortee()) {
            case 1:
                bas.setBackgroundColor(getResources().getColor(R.color.blue));
                bas.setTextColor(Color.WHITE);
                gain.setText("78");
                gainText=78;
                break;
            case 2:
                moyen.setBackgroundColor(getResources().getColor(R.color.blue));
                moyen.setTextColor(Color.WHITE);
                gain.setText("84");
                gainText=84;
                break;
            case 3:eleve.setBackgroundColor(getResources().getColor(R.color.blue));
                eleve.setTextColor(Color.WHITE);
                gain.setText("100");
                gainText=100;
                break;
            default:
                // A manual gain is stored negative, so its absolute value is what the user sees.
                gain.setText(String.valueOf(Math.abs(parametre.getParamPortee())));
                gainText=Math.abs(parametre.getParamPortee());
                break;
        }

        // The listeners are attached after the switches are preset, so the initial setChecked
        // calls do not write back into parametre.
        nfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean nfcState) {
                parametre.setParamNfc(nfcState);
            }
        });
        ble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean bleState) {
                parametre.setParamBle(bleState);
            }
        });

        // Each preset button highlights itself, clears the other two and stores its range code of
        // 1, 2 or 3 together with the matching gain.
        bas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bas.setBackgroundColor(getResources().getColor(R.color.blue));
                moyen.setBackgroundColor(Color.TRANSPARENT);
                eleve.setBackgroundColor(Color.TRANSPARENT);
                bas.setTextColor(Color.WHITE);
                moyen.setTextColor(Color.BLACK);
                eleve.setTextColor(Color.BLACK);
                parametre.setParamPortee(1);
                gain.setText("78");
                gainText=78;
            }
        });

        moyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bas.setBackgroundColor(Color.TRANSPARENT);
                moyen.setBackgroundColor(getResources().getColor(R.color.blue));
                eleve.setBackgroundColor(Color.TRANSPARENT);
                bas.setTextColor(Color.BLACK);
                moyen.setTextColor(Color.WHITE);
                eleve.setTextColor(Color.BLACK);
                parametre.setParamPortee(2);
                gain.setText("84");
                gainText=84;
            }
        });

        eleve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bas.setBackgroundColor(Color.TRANSPARENT);
                moyen.setBackgroundColor(Color.TRANSPARENT);
                eleve.setBackgroundColor(getResources().getColor(R.color.blue));
                bas.setTextColor(Color.BLACK);
                moyen.setTextColor(Color.BLACK);
                eleve.setTextColor(Color.WHITE);
                parametre.setParamPortee(3);
                gain.setText("100");
                gainText=100;
            }
        });

        // Clears all preset highlights, then steps the gain down only while it is above 50 and
        // stores it negated; for example 78 becomes 77, stored as "-77". At 50 the stored value is
        // left as it was.
        boutonMoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bas.setBackgroundColor(Color.TRANSPARENT);
                moyen.setBackgroundColor(Color.TRANSPARENT);
                eleve.setBackgroundColor(Color.TRANSPARENT);
                bas.setTextColor(Color.BLACK);
                moyen.setTextColor(Color.BLACK);
                eleve.setTextColor(Color.BLACK);
                if(gainText>50) {
                    gainText--;
                    gain.setText(String.valueOf(gainText));
                    parametre.setParamPortee(-gainText);
                }
                System.out.println(parametre.getParamPortee());
            }
        });

        // Steps the gain up to at most 100 and stores it negated; for example 84 becomes 85,
        // stored as "-85". At 100 the stored value is left as it was, so an earlier preset 3 stays
        // 3.
        boutonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bas.setBackgroundColor(Color.TRANSPARENT);
                moyen.setBackgroundColor(Color.TRANSPARENT);
                eleve.setBackgroundColor(Color.TRANSPARENT);
                bas.setTextColor(Color.BLACK);
                moyen.setTextColor(Color.BLACK);
                eleve.setTextColor(Color.BLACK);
                if(gainText<100) {
                    gainText++;
                    gain.setText(String.valueOf(gainText));
                    parametre.setParamPortee(-gainText);
                }
                System.out.println(parametre.getParamPortee());
            }
        });

        // Applies the settings to the hardware first, then persists them, then closes the dialog;
        // a press of Cancel instead leaves the file untouched.
        saveParam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Testag","Entering in condition");
                if(parametre.getParamNfc()) {
                    capsule.nfc_ble.CAPSULE_BLE.START_NFC();
                    // check if NFC is on
                    NfcAdapter mNfcAdapter;
                    // getDefaultAdapter returns null on devices without NFC, and then no prompt is
                    // shown.
                    mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                    if(mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
                        // When NFC is supported but switched off, the user is offered a shortcut
                        // to the system NFC settings.
                        DialogFragment newFragment = NFCDialogFragment.newInstance(getActivity());
                        newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                } else {
                    capsule.nfc_ble.CAPSULE_BLE.STOP_NFC();
                }
                if(parametre.getParamBle()) {
                    capsule.nfc_ble.CAPSULE_BLE.START_BLE(getActivity());
                } else {
                    capsule.nfc_ble.CAPSULE_BLE.STOP_BLE();
                }
                // Receives either a preset code from 1 to 3 or a negative manual gain, as stored
                // by the range controls.
                capsule.nfc_ble.CAPSULE_BLE.SET_GAIN(parametre.getParamPortee());
                parametre.save();
                dismiss();
            }
        });

        // Discarding works because a fresh Parametre is read from file each time the dialog is
        // created.
        cancelParam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
