/*
 * Lists the badges known to CAPSULE_BLE, one row each, and runs BLE and NFC scanning while the
 * activity is in the foreground. On API 31 and above without BLUETOOTH_CONNECT, onCreate only
 * shows a dialog that requests both Bluetooth permissions, and a grant restarts the activity so
 * the setup branch runs. Setup reads Parametre, starts BLE with the configured range and NFC as
 * enabled, wires the add and settings buttons and builds the list through createInterface.
 * onResume starts scanning again and onPause stops both. createInterface reads parallel lists of
 * pictograms, designations and uids and asks Token for a missing designation or icon.
 */
package ralnonex.mon_e_badge;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import capsule.nfc_ble.CAPSULE_BLE;
import capsule.nfc_ble.Token;

import ralnonex.mon_e_badge.Class.Parametre;
import ralnonex.mon_e_badge.Fragment.ParametreDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BadgeActivity extends AppCompatActivity {

    ConstraintLayout titleCardList;
    ConstraintLayout noCardList;
    /**
     * Assigned once in createInterface, but each row uses its own local views of the same names.
     */
    ImageView picto;
    TextView textDesignation;
    String designation;
    LinearLayout layoutImgVirtualId;
    /**
     * Keeps the last bitmap drawable decoded from a Base64 pictogram.
     */
    Drawable pictoDrawable;
    private Animation mAlphaAnimation;
    /**
     * The uid of the row being built, passed to Token.getPictoAndDesi.
     */
    String uid;
    Parametre parametre;
    Context context = this;

    /**
     * Requested together on API 31 and above, from the first dialog and again after a refusal.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    public static int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_badge );
        System.out.println(Build.VERSION.SDK_INT);

        // Below API 31 BLUETOOTH_CONNECT is no runtime permission and the check alone reports it
        // not granted, so the version test keeps older devices on the setup branch.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parametre = new Parametre(context);

            // In this branch no button is wired and no list is built; the dialog's single button
            // is the only way forward.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_permission_titre)
                    .setMessage(R.string.no_permission)
                    .setPositiveButton(R.string.btn_permission_y, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both Bluetooth permissions are asked, as onResume restarts BLE and
                            // NFC only when BLUETOOTH_SCAN is granted.
                            ActivityCompat.requestPermissions(BadgeActivity.this, BLUETOOTH_PERMISSIONS_S, REQUEST_PERMISSION);
                        }
                    })
                    .create().show();
        }

        else {
            parametre = new Parametre(context);

            // The context is set before BLE or NFC is started, as in onResume.
            CAPSULE_BLE.SET_CONTEXT(this);
            if(parametre.getParamBle())
            {
                // The scan range comes from the stored portee setting.
                CAPSULE_BLE.START_BLE(this, parametre.getParamPortee());
            }
            if (parametre.getParamNfc()){
                CAPSULE_BLE.START_NFC();
            }

            // A new Parametre replaces the one just read, using the same context.
            parametre = new Parametre(context);

            final ImageButton buttonParametre = findViewById(R.id.parametre);
            mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation);

            //buton pour ajouter un badge
            final ImageButton buttonAddBadge = findViewById(R.id.add_badge);
            // Both add buttons open AddActivity the same way.
            buttonAddBadge.setOnClickListener((View v) ->
            {
                buttonAddBadge.startAnimation(mAlphaAnimation);
                startActivity(new Intent(BadgeActivity.this, AddActivity.class));
            });

            final ImageButton buttonAddBadge2 = findViewById(R.id.add_badge2);
            buttonAddBadge2.setOnClickListener((View v) ->
            {
                buttonAddBadge2.startAnimation(mAlphaAnimation);
                startActivity(new Intent(BadgeActivity.this, AddActivity.class));
            });

            buttonParametre.setOnClickListener((View v) ->
            {
                buttonParametre.startAnimation(mAlphaAnimation);

                // Create an instance of the ParametreDialog
                DialogFragment newFragment = new ParametreDialogFragment();
                newFragment.show(getSupportFragmentManager(), "parametre");
            });

            // A ParseException only gets printed; the rows added before it stay on screen.
            try {
                createInterface();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions are in the "Nearby devices" group and are granted together, so index 0
        // stands for both. An empty result, as when the request is cancelled, falls into the
        // denied branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
            // On grant, a new instance of this activity replaces this one so onCreate runs again
            // and takes the setup branch.
            startActivity(new Intent(BadgeActivity.this, BadgeActivity.class));
            finish();
        }
        else {
            // When the system says no rationale should be shown, the app's details screen in
            // Settings is opened so the permission can be granted there; the dialog below is shown
            // in both cases.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                Intent paramIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri paramUri = Uri.fromParts("package", getPackageName(), null);
                paramIntent.setData(paramUri);
                startActivity(paramIntent);
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_permission_titre)
                    .setMessage(R.string.no_permission)
                    .setPositiveButton(R.string.btn_permission_y, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BadgeActivity.this, BLUETOOTH_PERMISSIONS_S, REQUEST_PERMISSION);
                        }
                    })
                    .create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This also runs right after onCreate, so it follows the start calls made there. These
        // starts pair with the STOP calls in onPause. parametre is set on both onCreate paths, so
        // it is not null here.
        // Below API 31 BLUETOOTH_SCAN is no runtime permission and is never granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN ) == PackageManager.PERMISSION_GRANTED) {
            // Prints a marker to standard output each time scanning is restarted.
            System.out.println("bop dems");

            CAPSULE_BLE.SET_CONTEXT(this);
            if (parametre.getParamBle()) {
                CAPSULE_BLE.START_BLE(this, parametre.getParamPortee());
            }
            if (parametre.getParamNfc()) {
                CAPSULE_BLE.START_NFC();
            }
        }
    }

    @Override
    protected void onStop() {
        // Only the default handling; scanning is already stopped in onPause.
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both are stopped whatever the settings say, even if one was never started.
        CAPSULE_BLE.STOP_BLE();
        CAPSULE_BLE.STOP_NFC();
    }

    protected void createInterface() throws ParseException {

        // The display height in pixels chooses the row sizes below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int hauteur = size.y;
        int largeurLayoutInfo;
        int largeurLayoutImg;

        // The thresholds apply to the display height in pixels. For a height of 2400: info is 260
        // and img is 190, so a row is 450-190=260 high and the settings button is 260-120=140. For
        // 1920, which is not above 1920: 180 and 290, so a row is 160 high. For 1280 or less: 120
        // and 280, so a row is 170 high and the button size is 0.
        if (hauteur > 1920) {
            largeurLayoutInfo = 260;
            largeurLayoutImg = 190;
        }

        else if (hauteur > 1280) {
            largeurLayoutInfo = 180;
            largeurLayoutImg = 290;
        }

        else {
            largeurLayoutInfo = 120;
            largeurLayoutImg = 280;
        }

        // The three lists are read by the same index; the loop runs over the uid list, so the
        // other two need at least as many entries.
        List<String> list_picto = CAPSULE_BLE.GET_INFO("pictogram");    //appel fonction get_info de la librairie capsule_ble
        List<String> list_designation = CAPSULE_BLE.GET_INFO("designation");
        List<String> list_uid = CAPSULE_BLE.GET_INFO("uid");

        LinearLayout listVirtualId = findViewById(R.id.list_virtual_id);
        // Clearing first keeps a rebuild from adding rows twice.
        listVirtualId.removeAllViews();
        noCardList = findViewById(R.id.no_card_list);
        titleCardList = findViewById(R.id.titre);


        picto = new ImageView(context);
        textDesignation = new TextView(context);


        for (int i = 0; i < list_uid.size(); i++) {
            // The empty-list panel is hidden and the title shown only when there is at least one
            // uid; with none, both keep their layout visibility.
            noCardList.setVisibility(View.GONE);
            titleCardList.setVisibility(View.VISIBLE);

            // TODO :  import xml layout element
            LinearLayout virtualId = new LinearLayout(context);
            LinearLayout layoutInfoVirtualId = new LinearLayout(context);
            layoutImgVirtualId = new LinearLayout(context);
            ImageView picto = new ImageView(context);
            TextView textDesignation = new TextView(context);
            TextView textuid = new TextView(context);
            TextView texti = new TextView(context);
            ImageButton params = new ImageButton(context);

            // TODO :  set l/H styles
            LinearLayout.LayoutParams virtualIdItem = new LinearLayout.LayoutParams(60, 60);
            LinearLayout.LayoutParams layoutParams_principal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 450- largeurLayoutImg);
            LinearLayout.LayoutParams layoutParams_info = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, layoutParams_principal.height);
            // The width computed here from largeurLayoutInfo is replaced by a fixed 150 a few
            // lines below.
            LinearLayout.LayoutParams layoutParams_img_largeur = new LinearLayout.LayoutParams(largeurLayoutInfo - 60, layoutParams_principal.height);
            LinearLayout.LayoutParams paramsParam = new LinearLayout.LayoutParams(largeurLayoutInfo - 120, largeurLayoutInfo - 120);

            // TODO :  set layout position
            layoutParams_principal.setMargins(10, 0, 10, 0);
            layoutParams_info.setMargins(0, 30, 0, 0);
            layoutParams_info.weight = 1.0f;
            layoutParams_info.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams_img_largeur.setMargins(20, 0, 0, 0);
            layoutParams_img_largeur.width = 150;
            layoutParams_img_largeur.gravity = Gravity.CENTER_VERTICAL;
            virtualIdItem.setMargins(30, 0, 0, 0);
            virtualIdItem.width = 120;
            virtualIdItem.height = layoutParams_principal.height;
            paramsParam.setMargins(30,0,40,0);
            paramsParam.weight = 0f;
            paramsParam.gravity = Gravity.CENTER_VERTICAL ;

            // TODO : set layout styles
            layoutInfoVirtualId.setBackground(getResources().getDrawable(context.getResources().getIdentifier("border_id", "drawable",   context.getPackageName())));
            layoutInfoVirtualId.setOrientation(LinearLayout.VERTICAL);
            layoutInfoVirtualId.setLayoutParams(layoutParams_info);
            layoutImgVirtualId.setBackgroundColor(getResources().getColor(R.color.white));
            layoutImgVirtualId.setOrientation(LinearLayout.VERTICAL);
            layoutImgVirtualId.setLayoutParams(layoutParams_img_largeur);
            params.setLayoutParams(paramsParam);
            params.setBackgroundResource(R.drawable.settings);

            // TODO : set card designation
            textDesignation.setText(list_designation.get(i));
            textDesignation.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textDesignation.setPadding(45, 0, 0, 0);
            textDesignation.setGravity(Gravity.CENTER_HORIZONTAL);
            textDesignation.setTextSize(26);
            textDesignation.setTextColor(Color.BLACK);

            // TODO : add/set card uid line

            if (i % 2 == 0) {
                    textuid.setTypeface(ResourcesCompat.getFont(this, R.font.jost200), Typeface.NORMAL);
            }
            uid = list_uid.get(i);
            textuid.setText(list_uid.get(i));
            textuid.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textuid.setPadding(45, 0, 0, 0);
            textuid.setGravity(Gravity.CENTER_HORIZONTAL);
            // This call sets Jost 300 italic on every row, after the even-row font above.
            textuid.setTypeface(ResourcesCompat.getFont(this, R.font.jost300), Typeface.ITALIC);
            textuid.setTextColor(Color.BLACK);
            textuid.setTextSize(18);



            // TODO : fetch card designation when missing
            if (list_designation.get(i).equals("no designation"))
            {
                // empty, so that the icon answer's designation fills it
                Token.designation = "";
                textDesignation.setText(list_designation.get(i));
                try {
                    // The row is finished only after Token.theResponse reads true; the loop below
                    // waits for it on the calling thread.
                    Token.getPictoAndDesi(uid, Token.theResponse, true, i, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                while (!Token.theResponse)
                    ;// wait

                if (!Token.designation.equals("no designation") && !Token.designation.isEmpty()){
                    textDesignation.setText(Token.designation);
                }
            }
            else
            {
                // A known designation is copied into Token.designation as well as shown.
                Token.designation = list_designation.get(i);
                textDesignation.setText(list_designation.get(i));
            }

            // The designation style is applied again after its text was set.
            textDesignation.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textDesignation.setPadding(45, 0, 0, 0);
            textDesignation.setGravity(Gravity.CENTER_HORIZONTAL);
            textDesignation.setTextSize(26);
            textDesignation.setTextColor(Color.BLACK);

            // TODO : set card icon
            if (list_picto.get(i).equals("0")) {
                picto.setImageDrawable(getResources().getDrawable(context.getResources().getIdentifier("icone", "drawable", context.getPackageName())));
                try {
                    Token.getPictoAndDesi(uid, Token.theResponse, true, i, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                while (!Token.theResponse)
                    ;// wait

                if (!TextUtils.isEmpty(Token.picto))
                {
                    if (Token.picto.equals("0") || Token.picto.equals("icone"))
                    {
                        picto.setImageDrawable(getResources().getDrawable(context.getResources().getIdentifier("icone", "drawable", context.getPackageName())));
                    }
                    else
                    {
                        System.out.println(Token.picto);
                        byte[] decodedString = Base64.decode(Token.picto, Base64.DEFAULT);

                        InputStream is = new ByteArrayInputStream(decodedString);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        picto.setImageDrawable(pictoDrawable = new BitmapDrawable(Resources.getSystem(), bitmap));
                    }
                }
            }
            else if (!list_picto.get(i).contains("icone")) {
                byte[] decodedString = Base64.decode(list_picto.get(i), Base64.DEFAULT);

                InputStream is = new ByteArrayInputStream(decodedString);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                picto.setImageDrawable(pictoDrawable = new BitmapDrawable(Resources.getSystem(), bitmap));

            }
            else {
                picto.setImageDrawable(getResources().getDrawable(context.getResources().getIdentifier(list_picto.get(i), "drawable", context.getPackageName())));

            }

            // Each row is an image column followed by an info column holding the designation above
            // the uid, added to the list with the row's margins and height.
            picto.setBackground(getResources().getDrawable(context.getResources().getIdentifier("border_id", "drawable",   context.getPackageName())));
            picto.setLayoutParams(virtualIdItem);
            layoutInfoVirtualId.setGravity(Gravity.CENTER_VERTICAL);
            layoutInfoVirtualId.addView(textDesignation);
            layoutInfoVirtualId.addView(textuid);
            layoutImgVirtualId.addView(picto);
            virtualId.addView(layoutImgVirtualId);
            virtualId.addView(layoutInfoVirtualId, layoutParams_info);
            listVirtualId.addView(virtualId, layoutParams_principal);

        }
    }

   @Override
    public void onBackPressed()
   {
       // Default back handling, unlike AddActivity, which opens MenuActivity on back.
       super.onBackPressed();
   }
}
