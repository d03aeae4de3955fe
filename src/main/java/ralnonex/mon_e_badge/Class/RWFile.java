package ralnonex.mon_e_badge.Class;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads, writes and deletes the app's text files, such as imei.txt and client.txt, in its files
 * dir.
 */
public class RWFile {

    private Context context;
    private String fileName;

    public RWFile(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public RWFile(Context context) {
        this(context, null);
    }

    /**
     * Returns the file's text, or "" when it is empty or can't be read.
     */
    public String readFromFile() {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader fr = new BufferedReader(new FileReader(context.getFilesDir() + "/" + fileName));
            String line;
            while ((line = fr.readLine()) != null) {
                text.append(line);
            }
            fr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text.toString();
    }

    public void writeToFile(String data) {
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(context.getFilesDir() + "/" + fileName));
            fw.write(data);
            fw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void deleteFile(String[] files) {
        for (String file : files) {
            context.deleteFile(file);
        }
    }
}
