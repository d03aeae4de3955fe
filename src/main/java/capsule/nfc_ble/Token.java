/*
 * Registers a badge on the device by checking a token with a server and storing an encrypted
 * record in client.txt, with all state held in static fields, so setContext must run before any
 * other call. checkToken stores the caller's values, asks HttpRequest to check the token and
 * registers two receivers. CheckTokenBroadcastReceiver takes the returned client code and answers
 * "2" if a stored record already has that code; otherwise it requests validation with a uid from
 * generateUid. ValidateTokenBroadcastReceiver then calls saveClient, which fetches the icon and
 * designation over OkHttp and spins on theResponse while MyCallBackPicto appends or updates the
 * record. The outcome is reported in the "response" extra of a RESPONSE_TOKEN_BLE broadcast.
 */
package capsule.nfc_ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    private static Context context;
    public static String token;
    public static String designation;
    public static String picto;
    /**
     * "0" means no client code has been received; CheckTokenBroadcastReceiver tests for this value
     * before requesting validation.
     */
    private static String codeClient = "0";
    /**
     * Stays null until the icon callback stores registerData's result; true means the record was
     * already in the file.
     */
    public static Boolean uidExist;
    /**
     * Written by the OkHttp callback thread and polled by saveClient's loop, which is why it is
     * volatile.
     */
    public static volatile Boolean theResponse = false;
    private static CheckTokenBroadcastReceiver checkTokenReceiver = null;
    private static ValidateTokenBroadcastReceiver validateTokenReceiver = null;
    /**
     * A single client shared by every icon request, with a read timeout of 50 seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(50000, TimeUnit.MILLISECONDS)
            .build();
    public static Boolean isAuto;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static void setContext(Context _context)
    {
        context = _context;
    }

    public static void checkToken(String _token, String _designation, String _picto, Boolean _isAuto)
    {
        HttpRequest httpRequest = new HttpRequest(context);
        token = "";
        designation = "";
        picto = "icone";
        token = _token;
        designation = _designation;
        picto = _picto;
        isAuto = _isAuto;

        // A designation longer than 21 characters is refused with response "3", before any request
        // is made or receiver is registered.
        if(_designation.length() > 21)
        {
            Intent responseApp = new Intent();
            responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
            responseApp.putExtra("response", "3");
            context.sendBroadcast(responseApp);
            return;
        }
        // Each call creates and registers a new pair of receivers, and the static fields keep only
        // the latest pair for unRegiterRecceiver.
        httpRequest.requestCheckToken(token);
        checkTokenReceiver = new CheckTokenBroadcastReceiver();
        registerLocalReceiver(checkTokenReceiver, new IntentFilter(CheckTokenBroadcastReceiver.ACTION));
        validateTokenReceiver = new ValidateTokenBroadcastReceiver();
        registerLocalReceiver(validateTokenReceiver, new IntentFilter(ValidateTokenBroadcastReceiver.ACTION));
    }

    static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On API 33 and later the receivers are registered as not exported, so broadcasts from
        // other apps cannot reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns field Iindex of every record on every line, in file order, and an empty list for a
     * new file. Each record must have more than Iindex fields. Values longer than 64 characters
     * are returned as they are stored, and shorter ones are decrypted first.
     */
    public static List<String> getInfoClient(int Iindex) {
        List<String> info = new ArrayList<>();
        try {
            File file = new File(context.getFilesDir()+"/client.txt");
            if(!file.exists())
            {
                file.createNewFile();
            }

            BufferedReader bufferedReader = new BufferedReader(new FileReader(context.getFilesDir()+"/client.txt"));
            String line;
            while( (line=bufferedReader.readLine()) != null) {
                String[] arrayClient = line.split("[|]");
                for (String client: arrayClient) {
                    if (!client.equals("")) {
                        String[] arrayInfo = client.split(";");
                        // long values are stored as is, short ones are encrypted
                        if(arrayInfo[Iindex].length() > 64)
                        {
                            info.add(arrayInfo[Iindex]);
                        }
                        else
                        {
                            String response = Crypto.decrypt(arrayInfo[Iindex]);
                            info.add(response);
                        }
                    }
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static void unRegiterRecceiver()
    {
        // If the first unregister throws, the second is skipped and both fields keep their
        // references; the exception is swallowed.
        try {
            context.unregisterReceiver(checkTokenReceiver);
            context.unregisterReceiver(validateTokenReceiver);
            checkTokenReceiver = null;
            validateTokenReceiver = null;
        } catch (IllegalArgumentException e){
        }
    }

    /**
     * Blocks the calling thread, here a receiver's onReceive, for 2 seconds and then until the
     * icon callback sets theResponse. It returns true when the record already existed and throws
     * when the callback left uidExist null.
     */
    private static boolean saveClient(String uid, Boolean _isAuto) throws IOException, InterruptedException {
        uidExist = null;
        if(_isAuto)
        {
            getPictoAndDesi(uid, false, true, null, false);
            Thread.sleep(2000);
        }
        else {
            getPictoAndDesi(uid, theResponse, _isAuto, null, false);
            Thread.sleep(2000);
        }
        // wait for the picto request callback
        while (!theResponse) {
            if (theResponse) {
                theResponse = false;
                break;
            }
        }
        // no badge was stored when the icon request failed
        if (uidExist == null) throw new IOException("No answer to the icon request");
        return uidExist;
    }

    private static String generateUid(String _codeClient)
    {
        // The plaintext is the first 13 ID characters, the client code and "000".
        String IMEI = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll("-", "");
        byte[] data_encrypted = Ble.AESencrypt((IMEI.substring(0, 13) + _codeClient + "000").getBytes());
        // picks 12 hex digits of the encrypted data at fixed positions
        String ID_NFC_HCE = bytesToHex(data_encrypted).substring(61,62) + bytesToHex(data_encrypted).substring(6,7)+ bytesToHex(data_encrypted).substring(40,41)+ bytesToHex(data_encrypted).substring(20,21)
                + bytesToHex(data_encrypted).substring(50,51)+ bytesToHex(data_encrypted).substring(30,31)+ bytesToHex(data_encrypted).substring(0,1)+ bytesToHex(data_encrypted).substring(56,57)
                + bytesToHex(data_encrypted).substring(16,17)+ bytesToHex(data_encrypted).substring(36,37)+ bytesToHex(data_encrypted).substring(46,47)
                + bytesToHex(data_encrypted).substring(25,26);
        return "99" + ID_NFC_HCE;
    }

    public static void clearClient()
    {
        String FILENAME = "client.txt";
        // Opening in MODE_PRIVATE truncates the file, so writing an empty array leaves it empty.
        try (FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            fos.write("".getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    public static void getPictoAndDesi(String uid, Boolean getResponse, Boolean isAuto, Integer clientIndex, Boolean exist) throws IOException {
        // theResponse is reset before the asynchronous enqueue, so a true value from an earlier
        // request cannot end saveClient's wait early.
        theResponse = false;
        picto = "icone";
        Request request = new Request.Builder()
                .url(HttpRequest.baseUrl() + "icon?uid="+uid)
                .build();
        client.newCall(request).enqueue(new MyCallBackPicto(uid, false, isAuto, clientIndex, exist));
    }

    /**
     * A null clientIndex means a new record is appended through registerData; a non-null index
     * means the record at that position of the first line is rewritten through getInfo.
     */
    public static class MyCallBackPicto implements Callback, okhttp3.Callback {
        String uid;
        Boolean getResponse;
        Boolean isAuto;
        Integer clientIndex;
        Boolean exist;

        public MyCallBackPicto(String _uid, Boolean _getResponse, Boolean _isAuto, Integer _clientIndex, Boolean _exist)
        {
            uid = _uid;
            getResponse = _getResponse;
            isAuto = _isAuto;
            clientIndex = _clientIndex;
            exist = _exist;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Sets theResponse but leaves uidExist null, so saveClient throws instead of
            // returning.
            theResponse = true;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
                response.close();
                // theResponse is set before the throw, so the waiting thread still wakes.
                theResponse = true;
                throw new IOException("Unexpected code " + response);
            }
            try {
                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                String responsePicto = jsonObject.getString("response");
                // The server's designation is used only when the caller passed an empty one; the
                // server's text "null" becomes "no designation".
                if (jsonObject.getString("designation").equals("null") && designation.equals(""))
                {
                    designation = "no designation";
                }
                else if (!jsonObject.getString("designation").equals("null") && designation.equals(""))
                {
                    designation = jsonObject.getString("designation");
                }
                picto = "icone";
                // A response of "0" means no icon, and picto keeps the value "icone".
                if(!responsePicto.equals("0"))
                {
                    picto = responsePicto;
                    if(isAuto && clientIndex != null)
                    {
                        getInfo(clientIndex);
                    }
                    else if(isAuto)
                    {
                        String strEncrypt;
                        // In this branch picto is stored unencrypted while the other three fields
                        // are encrypted; getInfoClient returns values longer than 64 characters
                        // without decrypting them.
                        strEncrypt = Crypto.encrypt_str(codeClient.getBytes()) + ";" + picto + ";" + Crypto.encrypt_str(designation.getBytes()) + ";" + Crypto.encrypt_str(uid.getBytes());
                        uidExist = registerData(strEncrypt);
                    }
                    else
                    {
                        // For a non-automatic registration the server icon is dropped and the
                        // encrypted default "icone" is stored.
                        picto = "icone";
                        if(clientIndex == null)
                        {
                            String strEncrypt = Crypto.encrypt_str(codeClient.getBytes()) + ";" + Crypto.encrypt_str(picto.getBytes()) + ";" + Crypto.encrypt_str(designation.getBytes()) + ";" + Crypto.encrypt_str(uid.getBytes());
                            uidExist = registerData(strEncrypt);
                        }
                        else {
                            getInfo(clientIndex);
                        }
                    }
                    theResponse = true;
                }
                else
                {
                    // With no icon, a new record is appended with the encrypted "icone", but an
                    // existing index is left unchanged.
                    if (clientIndex == null) {
                        String strEncrypt = Crypto.encrypt_str(codeClient.getBytes()) + ";" + Crypto.encrypt_str(picto.getBytes()) + ";" + Crypto.encrypt_str(designation.getBytes()) + ";" + Crypto.encrypt_str(uid.getBytes());
                        uidExist = registerData(strEncrypt);
                    }
                    theResponse = true;
                }
            }
            catch (JSONException e) { }
            // Also reached after a swallowed JSON error, so the waiter wakes with uidExist
            // possibly still null.
            theResponse = true;
        }
    }

    /**
     * Returns true if a stored record matches strEncrypt exactly. Otherwise it rewrites the file
     * as the lines read so far, joined without newlines, plus the new record, e.g. "A|B" and "C"
     * give "A|B|C". The file is emptied first and then reopened for the write.
     */
    public static boolean registerData(String strEncrypt)
    {
        String FILENAME = "client.txt";
        String fileContents = "";
        boolean exist = false;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(context.getFilesDir()+"/client.txt"))) {
            String line;
            while( (line=bufferedReader.readLine()) != null) {
                String[] arrayClient = line.split("[|]");
                for (String client: arrayClient) {
                    if (!client.equals("")) {
                        if(client.equals(strEncrypt))
                        {
                            exist = true;
                            break;
                        }
                    }
                }
                if (exist){
                    break;
                }
                fileContents += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!exist)
        {
            try (FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
                fos.write("".getBytes());
                fos.close();
                fileContents += (!fileContents.equals("") ? "|" : "") + strEncrypt;
                try (FileOutputStream fos1 = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
                    fos1.write(fileContents.getBytes());
                    fos1.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exist;
    }

    public static void getInfo(Integer clientIndex)
    {
        try {
            // Only the first line is read, so the file must have at least one line and clientIndex
            // must fall within its records.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(context.getFilesDir()+"/client.txt"));
            File fileToBeModified = new File(context.getFilesDir()+"/client.txt");
            String line = bufferedReader.readLine();
            bufferedReader.close();
            String[] arrayClient = line.split("[|]");
            if(!arrayClient[clientIndex].equals(""))
            {
                String[] arrayInfo = arrayClient[clientIndex].split(";");
                String encryptPicto = picto;
                // Only the default "icone" is encrypted; a picto from the server is written as
                // received.
                if (picto.equals("icone"))
                    encryptPicto = Crypto.encrypt_str(picto.getBytes());

                String encryptDesi =  Crypto.encrypt_str(designation.getBytes());
                // Fields 0 and 3, the client code and the uid, are kept as stored; the picto and
                // designation are replaced.
                String newString = arrayInfo[0] + ";" + encryptPicto + ";" + encryptDesi + ";" + arrayInfo[3];

                // String.replace changes every occurrence of that record's text in the line, not
                // only the one at clientIndex.
                String newContent = line.replace(arrayClient[clientIndex], newString);
                try (FileWriter writer = new FileWriter(fileToBeModified)) {
                    writer.write(newContent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class CheckTokenBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION = "com.example.CHECK_TOKEN";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("error")) {
                // Only the "connexion" and "volley" errors are answered, with "1"; any other error
                // sends no broadcast.
                if(intent.getStringExtra("error").equals("connexion") || intent.getStringExtra("error").equals("volley"))
                {
                    Intent responseApp = new Intent();
                    responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                    responseApp.putExtra("response", "1");
                    context.sendBroadcast(responseApp);
                }
            } else {
                try {
                    JSONObject jObject = new JSONObject(intent.getStringExtra("response"));
                    codeClient = jObject.get("response").toString();
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(context.getFilesDir() + "/client.txt"))) {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            String[] arrayClient = line.split("[|]");
                            for (String client : arrayClient) {
                                if (!client.equals("")) {
                                    String[] arrayInfo = client.split(";");
                                    // Field 0 is compared as stored when it is longer than 100
                                    // characters and after decryption otherwise; a match answers
                                    // "2" and stops.
                                    if (arrayInfo[0].length() > 100) {
                                        if (jObject.get("response").toString().equals(arrayInfo[0])) {
                                            Intent responseApp = new Intent();
                                            responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                                            responseApp.putExtra("response", "2");
                                            context.sendBroadcast(responseApp);
                                            return;
                                        }
                                    } else {
                                        if (jObject.get("response").toString().equals(Crypto.decrypt(arrayInfo[0]))) {
                                            Intent responseApp = new Intent();
                                            responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                                            responseApp.putExtra("response", "2");
                                            context.sendBroadcast(responseApp);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    // On a JSON failure codeClient keeps its earlier value, and the check below
                    // still runs.
                    e.printStackTrace();
                }
                // A code of "0" means the server gave no client code, which is answered with "1".
                if(!codeClient.equals("0"))
                {
                    HttpRequest httpRequest = new HttpRequest(context);
                    httpRequest.requestValidateToken(token, generateUid(codeClient));
                }
                else
                {
                    Intent responseApp = new Intent();
                    responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                    responseApp.putExtra("response", "1");
                    context.sendBroadcast(responseApp);
                }
            }
        }
    }

    public static class ValidateTokenBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION = "com.example.VALIDATE_TOKEN";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("error")) {
                if(intent.getStringExtra("error").equals("connexion") || intent.getStringExtra("error").equals("volley"))
                {
                    Intent responseApp = new Intent();
                    responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                    responseApp.putExtra("response", "1");
                    context.sendBroadcast(responseApp);
                }
            } else {
                try {
                    JSONObject jObject = new JSONObject(intent.getStringExtra("response"));
                    boolean registred = false;
                    // get returns an Object, so this test holds only when the value is the string
                    // "1", not the number 1.
                    if(jObject.get("response").equals("1"))
                    {
                        String uid = generateUid(codeClient);
                        // saveClient returns true when the record already existed; in that case no
                        // broadcast is sent.
                        registred = saveClient(uid, isAuto);
                    }
                    if(!registred)
                    {
                        Intent responseApp = new Intent();
                        responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                        // "0" reports a newly stored badge and "1" reports a refused token.
                        responseApp.putExtra("response", jObject.get("response").equals("1") ? "0" : "1");
                        context.sendBroadcast(responseApp);
                    }

                } catch (JSONException | IOException ex) {
                    // This also covers saveClient's IOException when the icon request gave no
                    // answer.
                    Intent responseApp = new Intent();
                    responseApp.setAction("com.example.RESPONSE_TOKEN_BLE");
                    responseApp.putExtra("response", "1");
                    context.sendBroadcast(responseApp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
