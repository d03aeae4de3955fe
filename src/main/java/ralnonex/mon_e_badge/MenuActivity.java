/*
 * Serves as the entry activity. When it is opened from a link carrying a hierarchical URI, it
 * sends the link's token to CAPSULE_BLE for checking and waits for the answer on a RESPONSE_TOKEN
 * receiver; otherwise it opens BadgeActivity at once. It then compares the device's ANDROID_ID
 * with the value stored in imei.txt, writing it on first run and showing ImeiDialogFragment when
 * the two differ. Settings loaded into Parametre decide which radios are started on resume or
 * after request 0 returns. Both radios are stopped on pause.
 */
package ralnonex.mon_e_badge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import capsule.nfc_ble.CAPSULE_BLE;

import ralnonex.mon_e_badge.Class.Parametre;
import ralnonex.mon_e_badge.Class.RWFile;
import ralnonex.mon_e_badge.Fragment.ImeiDialogFragment;

import java.io.File;

public class MenuActivity extends AppCompatActivity {

    Activity activity = this;
    Context context = this;

    //IP Add Activity
    EditText designation;
    EditText token;
    Button save, cancel;
    TextView error;

    //Parametre
    Parametre parametre;

    //Check token receiver
    RESPONSE_TOKEN receiver;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_add, null, true);

        // Get intent data
        Intent intent = getIntent();
        Uri data = intent.getData();

        //IP Add Activity
        save = view.findViewById(R.id.save);
        cancel = view.findViewById(R.id.cancel);
        error = view.findViewById(R.id.error);
        token = view.findViewById(R.id.token);
        designation = view.findViewById(R.id.designation);

        //AppLink DeepLinking
        if (data != null && data.isHierarchical() && activity != null) {
            // This local token shadows the EditText field; getQueryParameter gives null when the
            // link has no token parameter.
            String token = data.getQueryParameter("token");

            //Check if the token is correct
            String picto = "";
            String designation = "";

            //Ask to the server if the account is correct
            CAPSULE_BLE.SET_CONTEXT(context);
            // The answer comes back on RESPONSE_TOKEN.ACTION, the only action the receiver below
            // listens for.
            CAPSULE_BLE.CHECK_TOKEN(RESPONSE_TOKEN.ACTION, token, designation, picto, true);

            //Receiver
            receiver = new RESPONSE_TOKEN();
            // The receiver is registered only on the link path, which is why onDestroy checks it
            // for null.
            context.registerReceiver(receiver, new IntentFilter(RESPONSE_TOKEN.ACTION));

        } else {
            Intent i = new Intent(this, BadgeActivity.class);
            startActivity(i);
        }

        // Write IMEI in text
        String m_android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Dashes are stripped before the value is stored or compared, so the comparison always
        // uses the dash-free form.
        m_android = m_android.replaceAll("-", ""); // Remove "-" from the id.

        String FILE_NAME = "imei.txt";

        //RWFile
        RWFile rwfile = new RWFile(context, FILE_NAME);

        //Check imei file and imei value
        File file = new File(context.getFilesDir() + "/" + FILE_NAME);
        // On first run the current id is recorded; on later runs any difference from the recorded
        // id, including an empty stored value, triggers the alert.
        if (file.exists()) {

            //If file already exists, read file
            String imeiTel = rwfile.readFromFile();

            //If file exist but the imei has been changed or no value
            if(!m_android.equals(imeiTel)){

                //Show the alert
                DialogFragment newFragment = ImeiDialogFragment.newInstance(context);
                newFragment.show(getSupportFragmentManager(), "dialog");

            }

        } else {

            //If file doesn't exist, write the imei file
            rwfile.writeToFile(m_android);

        }

        //Parametre
        parametre = new Parametre(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Only request code 0 is handled, and only a RESULT_OK outcome starts anything.
      if (requestCode != 0) {
        return;
      } else if (resultCode == RESULT_OK) {
          if (parametre.getParamBle()) {
              // BLE is started here with the stored range, either a preset code or a negative
              // manual gain.
              CAPSULE_BLE.START_BLE(activity, parametre.getParamPortee());
          }
          if (parametre.getParamNfc()) {
              CAPSULE_BLE.START_NFC();
          }
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      CAPSULE_BLE.SET_CONTEXT(this);

        // NFC is restarted on resume only when both BLE and NFC are enabled; BLE itself is not
        // started here.
        if (parametre.getParamBle()) {
            if(parametre.getParamNfc()) {
                CAPSULE_BLE.START_NFC();
            }
        }
    }

    @Override
    protected void onStop() {
      super.onStop();
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // onReceive unregisters the receiver and sets this field to null, so this check avoids a
      // second unregister, which Context.unregisterReceiver rejects with IllegalArgumentException.
      if (receiver != null) {
          context.unregisterReceiver(receiver);
      }
    }

    @Override
    protected void onPause() {
      super.onPause();
      // Both radios are stopped regardless of settings, and onResume or onActivityResult starts
      // them again.
      CAPSULE_BLE.STOP_BLE();
      CAPSULE_BLE.STOP_NFC();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inner, non-static class, so it can reach MenuActivity.this and clear the activity's receiver
     * field.
     */
    public class RESPONSE_TOKEN extends BroadcastReceiver {

        public static final String ACTION = "com.example.RESPONSE_TOKEN";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means only the first answer is handled, and nulling the field
            // keeps onDestroy from unregistering again.
            MenuActivity.this.unregisterReceiver(this);
            receiver = null;
            String response = intent.getStringExtra("response");

            Log.d("onReceive 1 response", response);
            if (response == null) {
                throw new AssertionError();
            }

            // "0" means the token was accepted; any other string is forwarded to AddActivity as
            // the "error" extra.
            if(!response.equals("0")){
                //Error
                Intent i = new Intent(MenuActivity.this, AddActivity.class);
                i.putExtra("error", response);
                startActivity(i);
            } else {
                //Success -> Go to BadgeActivity
                Intent i = new Intent(MenuActivity.this, BadgeActivity.class);
                startActivity(i);
            }

        }
    }

}
