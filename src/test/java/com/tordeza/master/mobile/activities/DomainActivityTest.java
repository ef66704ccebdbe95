/*
 * Drives DomainActivity, the screen listing saved domains, through Robolectric. Each test seeds
 * RemarisMasterApplication.DOMAINS, builds the activity and makes the list create its rows. It
 * then clicks rows, buttons and dialogs, and checks toasts, the shared list, the JSON saved under
 * DOMAINS and any activity started. The removal test also runs a local HTTPS server to see the
 * device unregistered for the removed login.
 */
package com.tordeza.master.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.tordeza.master.mobile.R;
import com.tordeza.master.mobile.RemarisMasterApplication;
import com.tordeza.master.mobile.model.Domain;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DomainActivityTest {

    private DomainActivity activity;
    private ListView list;

    /**
     * The static list is replaced before the activity is built, so the screen shows exactly these
     * domains. populateItems makes the ListView create its row views, without which getChildAt
     * would find no rows.
     */
    private void start(Domain... domains) {
        RemarisMasterApplication.DOMAINS = new LinkedList<>(Arrays.asList(domains));
        activity = Robolectric.buildActivity(DomainActivity.class).setup().get();
        list = activity.findViewById(R.id.listViewDomains);
        shadowOf(list).populateItems();
    }

    private String saved() {
        return activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("DOMAINS", "");
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper after the click so posted work and dialogs take effect. It then returns
     * the newest AlertDialog, which can be one left over from an earlier click if this click
     * opened none.
     */
    private AlertDialog click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog add(String domain, String user, String password) {
        // The add control is taken as the second child of the list's parent, so this depends on
        // the order of views in the layout. After OK, click returns the error dialog when the
        // input is refused.
        AlertDialog dialog = click(((ViewGroup) list.getParent()).getChildAt(1));
        ((EditText) dialog.findViewById(R.id.editTextDomain)).setText(domain);
        ((EditText) dialog.findViewById(R.id.editTextUser)).setText(user);
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        return click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void listShowsUrlAndUser() {
        start(new Domain("firma", "ana", "p"), new Domain("b.remaris.si", "ivo", "q"));
        // Row 1 shows the second domain, so rows keep the order of DOMAINS.
        assertEquals("b.remaris.si ivo", text(list.getChildAt(1), R.id.textViewDomain) + " " + text(list.getChildAt(1), R.id.textViewUser));
    }

    @Test
    public void addCutsSuffixSavesAndRefusesTwice() {
        start();
        // The full name firma.remaris.hr is entered. The toast repeats it in full, but the row and
        // the saved JSON keep only firma, with the suffix cut off.
        add("firma.remaris.hr", "ana", "p");
        assertEquals(activity.getString(R.string.toast_domain_added, "firma.remaris.hr"), ShadowToast.getTextOfLatestToast());
        // The rows are populated again so that the row built for the new entry can be read.
        shadowOf(list).populateItems();
        assertEquals("firma", text(list.getChildAt(0), R.id.textViewDomain));
        assertEquals("[{\"url\":\"firma\",\"user\":\"ana\",\"password\":\"p\"}]", saved());

        // The short form is treated as the same domain as the one already stored, so the entries
        // are compared after the suffix is cut, and the list stays at one entry.
        add("firma", "ana", "p");
        assertEquals(activity.getString(R.string.toast_domain_already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, RemarisMasterApplication.DOMAINS.size());
    }

    @Test
    public void addWithEmptyFieldGivesInvalidData() {
        start();
        // Each case leaves out exactly one field. The invalid-data dialog must name that field,
        // and nothing may be added to the list or written to the store.
        String[][] cases = {{"", "ana", "p"}, {"firma", "", "p"}, {"firma", "ana", ""}};
        int[] messages = {R.string.message_missing_domain, R.string.message_missing_user, R.string.message_missing_password};
        for (int i = 0; i < cases.length; i++) {
            AlertDialog error = add(cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(activity.getString(R.string.title_invalid_data), shadowOf(error).getTitle());
            assertEquals(activity.getString(messages[i]), shadowOf(error).getMessage());
        }
        assertEquals(0, RemarisMasterApplication.DOMAINS.size());
        assertEquals("", saved());
    }

    @Test
    public void removeDeletesDomainAndDeviceOnServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // One empty 200 response is queued for the single remove request expected from the first
        // domain.
        server.enqueue(new MockResponse());
        server.start();

        String url = "127.0.0.1:" + server.getPort();
        // The second domain points at port 1, where the test starts no server, so its remove
        // request later fails.
        start(new Domain(url, "ana", "tajna"), new Domain("127.0.0.1:1", "ivo", "x"));
        AlertDialog confirm = click(list.getChildAt(0).findViewById(R.id.buttonRemoveToken));
        assertEquals(activity.getString(R.string.message_delete_domain, url), shadowOf(confirm).getMessage());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // The toast, row count and saved JSON are checked first; the server request is then
        // awaited for up to 10 seconds.
        assertEquals(activity.getString(R.string.toast_domain_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("[{\"url\":\"127.0.0.1:1\",\"user\":\"ivo\",\"password\":\"x\"}]", saved());

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /mobile/api/device/remove HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // The POST body is JSON holding the removed domain's user and password, the device name
        // (Robolectric under this runner) and the OneSignal player id.
        assertEquals("ana tajna Robolectric " + OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId(),
                body.getString("username") + " " + body.getString("password") + " " + body.getString("deviceName") + " " + body.getString("playerId"));
        server.shutdown();

        shadowOf(list).populateItems();
        // The remaining domain is removed the same way, and its request to port 1 fails.
        click(click(list.getChildAt(0).findViewById(R.id.buttonRemoveToken)).getButton(AlertDialog.BUTTON_POSITIVE));
        // The failure is logged under the Domena tag from another thread, so the test polls up to
        // 100 times at 100 ms, which is 10 seconds at most.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Domena").isEmpty(); i++)
            Thread.sleep(100);
        assertEquals("Greška kod slanja zahtjeva za brisanje uređaja", ShadowLog.getLogsForTag("Domena").get(0).msg);
    }

    @Test
    public void choosingDomainOpensIt() {
        start(new Domain("firma", "ana", "p"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The same Domain object, not a copy, is handed to MainActivity through its static
        // SELECTED_DOMAIN before MainActivity is started.
        assertSame(RemarisMasterApplication.DOMAINS.get(0), MainActivity.SELECTED_DOMAIN);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
