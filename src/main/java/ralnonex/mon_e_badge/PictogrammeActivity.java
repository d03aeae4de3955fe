/*
 * Lets the user pick one of eight pictogram images. It receives designation and token from the
 * launching intent and sends them back to AddActivity. Tapping an image clears the backgrounds of
 * all eight, draws the carre_selected frame behind the tapped one and records that view's resource
 * entry name. Save returns to AddActivity with designation, token and the chosen picto; cancel
 * returns with designation and token only.
 */
package ralnonex.mon_e_badge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class PictogrammeActivity extends Activity {

    Context context = this;
    String designation = "";
    String token = "";
    /**
     * Sent as-is when Save is pressed before any image has been tapped.
     */
    String picto = "icone";

    ImageView[] listPicto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pictogramme);

        Button savePictogramme = findViewById(R.id.save_pictogramme);
        Button cancel_pictogramme = findViewById(R.id.cancel_pictogramme);

        // getStringExtra returns null when the extra is absent, which replaces these empty
        // defaults.
        designation = getIntent().getStringExtra("designation");
        token = getIntent().getStringExtra("token");

        listPicto = new ImageView[]{
                findViewById(R.id.picto1),
                findViewById(R.id.picto2),
                findViewById(R.id.picto3),
                findViewById(R.id.picto4),
                findViewById(R.id.picto5),
                findViewById(R.id.picto6),
                findViewById(R.id.picto7),
                findViewById(R.id.picto8)
        };

        savePictogramme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PictogrammeActivity.this, AddActivity.class);
                i.putExtra("designation", designation);
                i.putExtra("token", token);
                i.putExtra("picto", picto);
                startActivity(i);
            }
        });

        cancel_pictogramme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PictogrammeActivity.this, AddActivity.class);
                i.putExtra("designation", designation);
                i.putExtra("token", token);
                startActivity(i);
            }
        });

        // Gives every image the same selection listener; the listener reads listPicto, so the
        // array must be filled first.
        changeSelected(listPicto[0]);
        changeSelected(listPicto[1]);
        changeSelected(listPicto[2]);
        changeSelected(listPicto[3]);
        changeSelected(listPicto[4]);
        changeSelected(listPicto[5]);
        changeSelected(listPicto[6]);
        changeSelected(listPicto[7]);

    }

    /**
     * The parameter is final because the anonymous listener captures it to know which image was
     * tapped.
     */
    public void changeSelected(final ImageView picoSelected ) {
        picoSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //RAZ picto
                for (ImageView imgPicto : listPicto) {
                    imgPicto.setBackgroundColor(getColor(android.R.color.transparent));
                }

                //Picto selected
                picoSelected.setBackground(getDrawable(getResources().getIdentifier("carre_selected", "drawable", context.getPackageName())));

                // Stores the view's id entry name, for example "picto3" for R.id.picto3, which
                // Save sends as the picto extra.
                picto = getResources().getResourceEntryName(picoSelected.getId());

            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
