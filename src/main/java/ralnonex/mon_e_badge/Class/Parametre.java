/*
 * Keeps three settings as strings: an NFC flag, a BLE flag and a range value. They are loaded from
 * and written to parametre.txt in the app's files directory as a single pipe-separated line, such
 * as "1|1|3". The constructor creates that file with the defaults when it is missing or empty,
 * then reads it. The setters change only the in-memory array, so nothing is persisted until save()
 * is called.
 */
package ralnonex.mon_e_badge.Class;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Parametre {

    private Context context;
    private File parametre;
    /**
     * Index 0 holds the NFC flag, 1 the BLE flag and 2 the range, each as text; the constructor
     * replaces this array with the split result, so its length follows the number of fields in the
     * file.
     */
    private String[] arrayParametre = new String[3];

    public Parametre(Context context) {

        this.context = context;

        try {

            parametre = new File(context.getFilesDir() + "/parametre.txt");

            // an empty file, as after an interrupted save, gets the defaults too
            if(!parametre.exists() || parametre.length() == 0) {

                parametre.createNewFile();
                BufferedWriter fw = new BufferedWriter(new FileWriter(context.getFilesDir() + "/parametre.txt"));
                fw.write("1|1|3");
                fw.close();

            }

            BufferedReader fr = new BufferedReader(new FileReader(context.getFilesDir() + "/parametre.txt"));

            String line = fr.readLine();
            // The pipe is escaped because split takes a regular expression in which a bare "|"
            // means alternation.
            arrayParametre = line.split("\\|");

            fr.close();

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    public void save() {
        try {

            BufferedWriter fw = new BufferedWriter(new FileWriter(context.getFilesDir() + "/parametre.txt"));

            // Rewrites the whole file in the same three-field format the constructor reads back.
            fw.write(arrayParametre[0] + "|" + arrayParametre[1] + "|" + arrayParametre[2]);

            fw.close();

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    public boolean getParamNfc() { return arrayParametre[0].equals("1"); }

    public boolean getParamBle() {
        return arrayParametre[1].equals("1");
    }

    public int getParamPortee() {
        // The parsed number is the result; the branches below only reassign the same value, so a
        // stored "-84" comes back as -84.
        int portee = Integer.valueOf(arrayParametre[2]);

        if (arrayParametre[2].equals("1")) {
            portee = 1;
        } else if (arrayParametre[2].equals("2")) {
            portee = 2;
        } else if (arrayParametre[2].equals("3")) {
            portee = 3;
        }

        return portee;
    }

    public void setParamNfc(boolean nfc) { arrayParametre[0] = nfc ? "1" : "0"; }

    public void setParamBle(boolean ble) {
        arrayParametre[1] = ble ? "1" : "0";
    }

    /**
     * Negative values are stored verbatim (for example -77 becomes "-77"); 1 and 2 are kept, and
     * any other non-negative value, including 0 or 5, becomes "3".
     */
    public void setParamPortee(int portee) {
        if (portee < 0) {
            arrayParametre[2] = String.valueOf(portee);
        } else {
            arrayParametre[2] = portee == 1 ? "1" : portee == 2 ? "2" : "3";
        }
    }
}
