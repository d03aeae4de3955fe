package capsule.nfc_ble;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Asks the badge server and answers by broadcast: extra "response" with the JSON text, or extra
 * "error" with "connexion" when the server can't be reached and "volley" for any other failure.
 */
public class HttpRequest {
    private final Context context;
    private final RequestQueue queue;

    public HttpRequest(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);
    }

    /**
     * The server's base address: the system property capsule.server, else the badge server's own.
     */
    public static String baseUrl() {
        return System.getProperty("capsule.server", "https://api.example/Api/");
    }

    public void requestCheckToken(String token) {
        request("checkToken?token=" + Uri.encode(token), Token.CheckTokenBroadcastReceiver.ACTION);
    }

    public void requestValidateToken(String token, String uid) {
        request("validateToken?token=" + Uri.encode(token) + "&uid=" + Uri.encode(uid), Token.ValidateTokenBroadcastReceiver.ACTION);
    }

    private void request(String path, String action) {
        queue.add(new StringRequest(Request.Method.GET, baseUrl() + path,
                response -> send(action, "response", response),
                error -> send(action, "error", error instanceof NoConnectionError ? "connexion" : "volley")));
    }

    private void send(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
