/*
 * Drives the app's screens through Robolectric, each test starting from MenuActivity and following
 * the activity Phone.next yields after each action. The tests cover the device-id check against
 * imei.txt, adding badges and the error each failed check shows, deep links, and designations and
 * icons filled from the server. They also cover the Bluetooth permission flow, the icon picker,
 * and the settings dialog with its NFC prompt. Server work is asynchronous, so outcomes are
 * awaited with Phone.runUntil. The server address comes from the capsule.server system property,
 * which some tests point at an unreachable port and then restore.
 */
package ralnonex.mon_e_badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The screens' jobs, each run as the start runs the app: from MenuActivity, with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    private Activity start(Intent intent) {
        Robolectric.buildActivity(MenuActivity.class, intent).setup();
        return Phone.next(app);
    }

    /** Opens the form from the list's visible add button, fills it in and saves. */
    private Activity add(Activity badges, String token, String designation) {
        // An empty list hides titre and shows add_badge2 instead of add_badge, so the helper
        // clicks whichever button the current list shows.
        boolean listed = badges.findViewById(R.id.titre).getVisibility() == View.VISIBLE;
        badges.findViewById(listed ? R.id.add_badge : R.id.add_badge2).performClick();
        Activity add = Phone.next(app);
        ((EditText) add.findViewById(R.id.token)).setText(token);
        ((EditText) add.findViewById(R.id.designation)).setText(designation);
        // Saving only starts the server check; callers wait for the outcome.
        add.findViewById(R.id.save).performClick();
        return add;
    }

    /** A dialog's button answers through the main thread's queue. */
    private void click(View button) {
        button.performClick();
        // Without idling the looper, the posted click handler would not run before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void firstStartRecordsTheDeviceIdAndShowsAnEmptyList() throws Exception {
        Activity badges = start(null);
        // A first start writes the device id, and nothing else, to imei.txt.
        assertEquals(Phone.DEVICE_ID, new String(Files.readAllBytes(file("imei.txt").toPath())));
        assertTrue(badges instanceof BadgeActivity);
        assertEquals(View.VISIBLE, badges.findViewById(R.id.no_card_list).getVisibility());
        assertEquals(View.GONE, badges.findViewById(R.id.titre).getVisibility());
    }

    @Test
    public void changedDeviceIdWarnsAndOkDeletesTheBadges() throws Exception {
        // A stored id that differs from the device's, plus one badge row, makes MenuActivity warn
        // instead of opening the list.
        Files.write(file("imei.txt").toPath(), "0000111122223333".getBytes());
        Files.write(file("client.txt").toPath(), "a;b;c;d".getBytes());
        Robolectric.buildActivity(MenuActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming deletes both the recorded id and the stored badges.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(file("imei.txt").exists());
        assertFalse(file("client.txt").exists());
    }

    @Test
    public void addedBadgesAreListedAndEachErrorUnlocksTheForm() {
        Activity badges = start(null);
        // A successful add returns to a fresh BadgeActivity, which the next add starts from.
        add(badges, "BUREAU-2024", "Mon bureau");
        badges = Phone.next(app);
        assertTrue(badges instanceof BadgeActivity);
        add(badges, "PARKING-77", "Parking");
        badges = Phone.next(app);
        String list = Phone.texts(badges.findViewById(R.id.list_virtual_id));
        // Each row shows its designation, then its uid (99 followed by 12 hex digits), in the
        // order the badges were added.
        assertTrue(list, list.matches("Mon bureau\n99[0-9A-F]{12}\nParking\n99[0-9A-F]{12}\n"));
        assertEquals(View.GONE, badges.findViewById(R.id.no_card_list).getVisibility());

        // Each entry holds a token, a designation and the string resource its failure shows: an
        // unknown token, a token already on this phone, a 22-character designation and an empty
        // token, matching Token's answers 1, 2 and 3 and then the empty check.
        String[][] errors = {{"INCONNU", "Badge", "error1"}, {"BUREAU-2024", "Encore", "error2"},
                {"PARKING-77", "Vingt-deux caracteres!", "error3"}, {"", "Badge", "errorEmpty"}};
        for (String[] error : errors) {
            Activity add = add(badges, error[0], error[1]);
            int message = app.getResources().getIdentifier(error[2], "string", app.getPackageName());
            Phone.runUntil(() -> text(add, R.id.error).equals(app.getString(message)));
            // Every failure re-enables the save button and the token field, so the same form can
            // be retried.
            assertTrue(add.findViewById(R.id.save).isEnabled());
            assertTrue(add.findViewById(R.id.token).isEnabled());
        }
        // Retrying from a failed form with a new token succeeds, and the one save starts exactly
        // one BadgeActivity.
        Activity again = add(badges, "INCONNU", "Cave");
        Phone.runUntil(() -> text(again, R.id.error).equals(app.getString(R.string.error1)));
        ((EditText) again.findViewById(R.id.token)).setText("SANS-NOM-3");
        shadowOf(app).clearNextStartedActivities();
        again.findViewById(R.id.save).performClick();
        assertTrue(Phone.next(app) instanceof BadgeActivity);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        String server = System.getProperty("capsule.server");
        // Port 1 on localhost refuses the connection, and an unreachable server shows the same
        // error1 as an unknown token.
        System.setProperty("capsule.server", "http://localhost:1/Api/");
        Activity unreachable = add(badges, "PARKING-77", "Parking");
        Phone.runUntil(() -> text(unreachable, R.id.error).equals(app.getString(R.string.error1)));
        System.setProperty("capsule.server", server);
        // With no active network, the form shows errorNetwork at once, without waiting for the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity add = add(badges, "PARKING-77", "Parking");
        assertEquals(app.getString(R.string.errorNetwork), text(add, R.id.error));
    }

    @Test
    public void deepLinkRegistersTheBadgeWithTheServersDesignationAndIcon() {
        // A known token in the link registers at once, under the designation the server gives.
        Activity badges = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/Api/badge?token=ENTREPOT-9")));
        assertTrue(badges instanceof BadgeActivity);
        assertTrue(Phone.texts(badges.findViewById(R.id.list_virtual_id)).startsWith("Entrepot Nord\n99"));

        // An unknown token opens the form instead, already showing error1.
        Activity add = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/Api/badge?token=INCONNU")));
        assertTrue(add instanceof AddActivity);
        assertEquals(app.getString(R.string.error1), text(add, R.id.error));
    }

    /** The server binds the uid to the token, then the phone holds the badge so. */
    private void held(String token, String uid, String picto, String designation) throws Exception {
        // Binds the uid to the token on the server first, then stores a row whose four fields are
        // all encrypted.
        new java.net.URL(System.getProperty("capsule.server") + "validateToken?token=" + token + "&uid=" + uid).openStream().close();
        capsule.nfc_ble.CAPSULE_BLE.SET_CONTEXT(app);
        capsule.nfc_ble.Token.registerData(String.join(";", capsule.nfc_ble.Crypto.encrypt_str("1122334455667788".getBytes()),
                capsule.nfc_ble.Crypto.encrypt_str(picto.getBytes()), capsule.nfc_ble.Crypto.encrypt_str(designation.getBytes()),
                capsule.nfc_ble.Crypto.encrypt_str(uid.getBytes())));
    }

    private int icon(Activity badges, int row) {
        // Each row's first child holds the icon as its own first child; the result is the resource
        // id the drawable was created from.
        View picto = ((ViewGroup) ((ViewGroup) ((ViewGroup) badges.findViewById(R.id.list_virtual_id)).getChildAt(row)).getChildAt(0)).getChildAt(0);
        return shadowOf(((android.widget.ImageView) picto).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aBadgeWithNoDesignationOrIconIsFilledFromTheServer() throws Exception {
        // The first row's placeholder designation, no designation, is replaced by the server's
        // Entrepot Nord, while Stock and Bureau are kept.
        held("ENTREPOT-9", "99ABCDEF012345", "icone", "no designation");
        held("ENTREPOT-9", "99ABCDEF012346", "0", "Stock");
        held("BUREAU-2024", "99ABCDEF012347", "0", "Bureau");
        Activity badges = start(null);
        assertEquals("Entrepot Nord\n99ABCDEF012345\nStock\n99ABCDEF012346\nBureau\n99ABCDEF012347\n",
                Phone.texts(badges.findViewById(R.id.list_virtual_id)));
        // GET_INFO reads client.txt, so the filled designation has been written back to the file.
        assertEquals("[Entrepot Nord, Stock, Bureau]", capsule.nfc_ble.CAPSULE_BLE.GET_INFO("designation").toString());
        // Both rows were stored with picto 0, yet the second row's icon is not icone while the
        // third row's is.
        assertTrue(icon(badges, 1) != R.drawable.icone);
        assertEquals(R.drawable.icone, icon(badges, 2));

        // with the server out of reach, the list still opens
        capsule.nfc_ble.Token.clearClient();
        // With only an unfilled row and the server unreachable, the list still shows the stored
        // placeholder and falls back to icone.
        held("ENTREPOT-9", "99ABCDEF012348", "0", "no designation");
        String server = System.getProperty("capsule.server");
        System.setProperty("capsule.server", "http://localhost:1/Api/");
        badges = start(null);
        System.setProperty("capsule.server", server);
        assertEquals("no designation\n99ABCDEF012348\n", Phone.texts(badges.findViewById(R.id.list_virtual_id)));
        assertEquals(R.drawable.icone, icon(badges, 0));
    }

    @Test
    public void bluetoothPermissionIsAskedUntilGranted() {
        // With the connect permission denied, the list shows a dialog whose OK requests both scan
        // and connect permissions, and no badge row is drawn meanwhile.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BadgeActivity badges = (BadgeActivity) start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Arrays.asList(shadowOf(badges).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));
        assertEquals(0, ((android.widget.LinearLayout) badges.findViewById(R.id.list_virtual_id)).getChildCount());

        String[] permission = {Manifest.permission.BLUETOOTH_CONNECT};
        // A denial sends the user to the app's details settings and shows a new dialog.
        badges.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

        shadowOf(app).grantPermissions(permission);
        // Once granted, the result leads on to a list activity whose add_badge2 opens the form.
        badges.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Activity again = Phone.next(app);
        again.findViewById(R.id.add_badge2).performClick();
        assertTrue(Phone.next(app) instanceof AddActivity);

        // below API 31 there is nothing to ask, and the scan starts again on each resume
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // SDK_INT is forced to 30 and restored to 35 in finally, so later tests keep the newer API
        // level. At 30, a pause and resume leaves a scan running even with both permissions
        // denied.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            Robolectric.buildActivity(BadgeActivity.class).setup().pause().resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pickedIconComesBackToTheForm() {
        Activity badges = start(null);
        badges.findViewById(R.id.add_badge2).performClick();
        Activity form = Phone.next(app);
        ((EditText) form.findViewById(R.id.token)).setText("PARKING-77");
        ((EditText) form.findViewById(R.id.designation)).setText("Parking");
        form.findViewById(R.id.button_pictogramme).performClick();
        Activity icons = Phone.next(app);
        // Clicking two icons leaves only the last one marked with carre_selected; picto2 falls
        // back to a plain color background.
        icons.findViewById(R.id.picto2).performClick();
        icons.findViewById(R.id.picto3).performClick();
        assertTrue(icons.findViewById(R.id.picto2).getBackground() instanceof ColorDrawable);
        assertEquals(R.drawable.carre_selected, shadowOf(icons.findViewById(R.id.picto3).getBackground()).getCreatedFromResId());
        icons.findViewById(R.id.save_pictogramme).performClick();
        Activity back = Phone.next(app);
        // The form comes back with the typed token and designation and with the picked icon.
        assertEquals("PARKING-77", text(back, R.id.token));
        assertEquals("Parking", text(back, R.id.designation));
        assertEquals(R.drawable.picto3, shadowOf(((ImageButton) back.findViewById(R.id.button_pictogramme)).getDrawable()).getCreatedFromResId());

        back.findViewById(R.id.button_pictogramme).performClick();
        // Cancelling the picker returns the designation but no picto extra.
        Phone.next(app).findViewById(R.id.cancel_pictogramme).performClick();
        Intent cancelled = shadowOf(app).getNextStartedActivity();
        assertEquals("Parking", cancelled.getStringExtra("designation"));
        assertFalse(cancelled.hasExtra("picto"));
    }

    private Dialog settings(Activity activity) {
        activity.findViewById(R.id.parametre).performClick();
        // The settings dialog fragment, tagged parametre, appears asynchronously.
        Phone.runUntil(() -> ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("parametre") != null);
        return ((DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("parametre")).getDialog();
    }

    @Test
    public void settingsShowTheFileAndSaveOrCancel() throws Exception {
        // An empty parametre.txt shows the default gain of 100.
        Files.write(file("parametre.txt").toPath(), new byte[0]);
        Activity badges = start(null);
        Dialog dialog = settings(badges);
        assertEquals("100", ((TextView) dialog.findViewById(R.id.gain)).getText().toString());
        // The medium preset shows 84 and one plus makes 85. With the BLE switch turned off, saving
        // writes 1|0|-85, with the gain stored negated, and stops the scan.
        dialog.findViewById(R.id.portee_moyen).performClick();
        assertEquals("84", ((TextView) dialog.findViewById(R.id.gain)).getText().toString());
        dialog.findViewById(R.id.boutonPlus).performClick();
        dialog.findViewById(R.id.switch_ble).performClick();
        dialog.findViewById(R.id.btnSaveParam).performClick();
        assertEquals("1|0|-85", new String(Files.readAllBytes(file("parametre.txt").toPath())));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        badges.findViewById(R.id.add_badge2).performClick();
        // Settings opened from the form read the same file back: gain 85, switch off.
        dialog = settings(Phone.next(app));
        assertEquals("85", ((TextView) dialog.findViewById(R.id.gain)).getText().toString());
        assertFalse(((android.widget.Switch) dialog.findViewById(R.id.switch_ble)).isChecked());
        // Forty minus clicks from 85 would reach 45, but the shown gain stops at 50.
        for (int i = 0; i < 40; i++) {
            dialog.findViewById(R.id.boutonMoins).performClick();
        }
        assertEquals("50", ((TextView) dialog.findViewById(R.id.gain)).getText().toString());
        // Cancelling leaves the saved file as it was.
        dialog.findViewById(R.id.btnCancelParam).performClick();
        assertEquals("1|0|-85", new String(Files.readAllBytes(file("parametre.txt").toPath())));
    }

    @Test
    public void savingWithTheNfcOffOffersItsSettings() {
        // With the NFC feature present but turned off, saving settings shows a dialog tagged
        // dialog whose OK opens the NFC settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Activity badges = start(null);
        settings(badges).findViewById(R.id.btnSaveParam).performClick();
        Phone.runUntil(() -> ((AppCompatActivity) badges).getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog nfc = (AlertDialog) ((DialogFragment) ((AppCompatActivity) badges).getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        click(nfc.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
