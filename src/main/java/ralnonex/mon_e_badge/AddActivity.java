/*
 * Shows a form where a badge token and a designation are typed and a pictogram is chosen, then
 * asks CAPSULE_BLE to check the token and waits for the answer as a broadcast. The pictogram
 * button hands the typed values to PictogrammeActivity under the same extra keys ("designation",
 * "token") that onCreate reads back along with "picto", so the form can be refilled from an
 * incoming intent. A save that passes both checks locks the form, calls CHECK_TOKEN and registers
 * a fresh RESPONSE_TOKEN. The reply either opens BadgeActivity or shows an error and unlocks the
 * form.
 */
package ralnonex.mon_e_badge;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import capsule.nfc_ble.CAPSULE_BLE;

import ralnonex.mon_e_badge.Class.Parametre;
import ralnonex.mon_e_badge.Fragment.ParametreDialogFragment;

public class AddActivity extends AppCompatActivity {

    /**
     * The activity itself, used for resource lookups and for registering and unregistering the
     * receiver.
     */
    Context context = this;

    /**
     * Holds the receiver of the pending save, or null; onReceive clears it after unregistering
     * itself, so onDestroy only unregisters one that never got a reply.
     */
    RESPONSE_TOKEN receiver;

    ImageButton buttonPictogramme;
    Button save;
    Button cancel;
    TextView error;
    EditText token;
    EditText designation;
    /**
     * A drawable resource name, "icone" by default; it is replaced by the "picto" extra and sent
     * with CHECK_TOKEN, and it becomes null when the intent has "designation" but no "picto"
     * extra.
     */
    String picto = "icone";
    private Animation mAlphaAnimation;
    Parametre parametre;

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        buttonPictogramme = findViewById(R.id.button_pictogramme);
        save = findViewById(R.id.save);
        cancel = findViewById(R.id.cancel);
        error = findViewById(R.id.error);
        token = findViewById(R.id.token);
        designation = findViewById(R.id.designation);

        /* buton pour ouvrir le fragment Paramètre */
        final ImageButton buttonParametre = findViewById(R.id.parametre);
        // One animation instance is shared by every button as click feedback.
        mAlphaAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_animation);
        parametre = new Parametre(context);

        buttonParametre.setOnClickListener((View v) -> {
            buttonParametre.startAnimation(mAlphaAnimation);

            // Create an instance of the ParametreDialog
            DialogFragment newFragment = new ParametreDialogFragment();
            newFragment.show(getSupportFragmentManager(), "parametre");
        });

        //récupérer l'intent de l'activité principale
        Intent intent = getIntent();
        // Codes "1" to "3" each have their own message and any other value gets the default one,
        // the same mapping that RESPONSE_TOKEN.onReceive uses for a failed check.
        if (intent.hasExtra("error")) {
            String errorCode = intent.getStringExtra("error");

            switch (errorCode) {
                case "1":
                    error.setText(R.string.error1);
                    break;
                case "2":
                    error.setText(R.string.error2);
                    break;
                case "3":
                    error.setText(R.string.error3);
                    break;
                default:
                    error.setText(R.string.errorDefault);
                    break;
            }
        }

        // The designation extra decides whether the form is refilled; token and picto are read
        // under it.
        if(intent.hasExtra("designation"))
        {
            designation.setText(intent.getStringExtra("designation"));
            token.setText(intent.getStringExtra("token"));

            picto = intent.getStringExtra("picto");
            if (picto != null)
            {
                // picto is looked up as a drawable name in this package, so "icone" shows the
                // default icon.
                buttonPictogramme.setImageDrawable(getResources().getDrawable(context.getResources().getIdentifier(picto, "drawable", context.getPackageName())));
            }

        }

        buttonPictogramme.setOnClickListener( new View.OnClickListener()

        {
            @Override
            public void onClick (View v){
                buttonPictogramme.startAnimation(mAlphaAnimation);
                Intent intent = new Intent(AddActivity.this, PictogrammeActivity.class);

                // The typed values go along under the keys onCreate reads, so they are not lost
                // while a pictogram is chosen.
                intent.putExtra("designation", designation.getText().toString());
                intent.putExtra("token", token.getText().toString());
                startActivity(intent);

            }
        });

         save.setOnClickListener( new View.OnClickListener()

         {
             @Override
             public void onClick (View v){
                 save.startAnimation(mAlphaAnimation);

                 // Both fields must be non-empty before the network is checked; otherwise only the
                 // empty-field message is shown.
                 if (!token.getText().toString().equals("") && !designation.getText().toString().equals(""))
                 {

                     if (isConnected()) {

                         // The form stays locked and the two buttons dimmed to half alpha until
                         // the reply arrives, so no second check can be started; a reply other
                         // than "0" undoes this.
                         buttonPictogramme.setEnabled(false);
                         token.setEnabled(false);
                         designation.setEnabled(false);
                         save.setEnabled(false);
                         cancel.setEnabled(false);
                         save.setAlpha(0.5f);
                         cancel.setAlpha(0.5f);

                         // The action passed here is the one the receiver below filters on, so the
                         // answer reaches this activity's receiver.
                         CAPSULE_BLE.CHECK_TOKEN(RESPONSE_TOKEN.ACTION, token.getText().toString(), designation.getText().toString(), picto, false);
                         receiver = new RESPONSE_TOKEN();
                         context.registerReceiver(receiver, new IntentFilter(RESPONSE_TOKEN.ACTION));

                     }

                     else {
                         error.setText(R.string.errorNetwork);
                     }

                 }
                 else {
                     error.setText(R.string.errorEmpty);
                 }

             }
         });

        cancel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                cancel.startAnimation(mAlphaAnimation);
                // Cancel opens MenuActivity without finishing this activity.
                Intent intent = new Intent(AddActivity.this, MenuActivity.class);
                startActivity(intent);

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * True only when there is an active network and it reports connected; with no active network
     * the info is null and the result is false.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onBackPressed()
    {
        // Back opens MenuActivity instead of the default back handling.
        Intent intent = new Intent(AddActivity.this, MenuActivity.class);
        startActivity(intent);
    }

    /**
     * This is an inner class so it can reach the form views. A new instance is registered on every
     * save that passes both checks, and handles that save's reply alone.
     */
    public class RESPONSE_TOKEN extends BroadcastReceiver {

        /**
         * Must stay equal to the action given to CHECK_TOKEN, or replies are never received.
         */
        public static final String ACTION = "com.example.RESPONSE_TOKEN";

        public RESPONSE_TOKEN() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first and clearing the field keeps onDestroy from unregistering this
            // receiver a second time.
            AddActivity.this.unregisterReceiver(this);
            receiver = null;

            // "0" means the token was accepted; any other value is treated as an error code.
            String response = intent.getStringExtra("response");

            assert response != null;

            if (response.equals("0"))
            {
                Intent myIntent = new Intent(AddActivity.this, BadgeActivity.class);
                startActivity(myIntent);

            }
            else
            {
                switch (response) {
                    case "1":
                        error.setText(R.string.error1);
                        break;
                    case "2":
                        error.setText(R.string.error2);
                        break;
                    case "3":
                        error.setText(R.string.error3);
                        break;
                    default:
                        error.setText(R.string.errorDefault);
                        break;
                }

                // Unlocks the form so the user can correct the values and save again.
                buttonPictogramme.setEnabled(true);
                token.setEnabled(true);
                designation.setEnabled(true);
                save.setEnabled(true);
                cancel.setEnabled(true);
                save.setAlpha(1.0f);
                cancel.setAlpha(1.0f);
            }
        }
    }
}
