/*
 * Shows a WebView that logs into the domain chosen in DomainActivity by POSTing the stored
 * credentials to the domain's full URL, and keeps navigation within the allowed hosts. Page
 * JavaScript calls back through the hostApp interface: loggedIn reveals the WebView and sets a
 * flag, loginFailed and logOut return to the domain list, and startQRScan opens QRScanActivity.
 * The scan result is passed back into the page as a qrCodeScanned call. A check 20 seconds after
 * loading shows an error if the page has not called loggedIn by then. The back key goes to the
 * page's own back button, or to logOut when there is none.
 */
package com.tordeza.master.mobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.tordeza.master.mobile.R;
import com.tordeza.master.mobile.model.Domain;
import com.jaredrummler.android.device.DeviceName;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {

    /**
     * Set by DomainActivity before this activity starts. It is static, so it outlives the activity
     * and is read again by load and by the WebView callbacks.
     */
    public static Domain SELECTED_DOMAIN;

    private WebView webView;

    private View progressBarView;

    /**
     * Only the page's loggedIn callback sets this; checkIfLoggedIn reads it once, 20 seconds after
     * load.
     */
    private boolean loggedIn = false;

    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            checkIfLoggedIn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBarView = findViewById(R.id.progressBarView);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and up, where
        // the method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        load();
    }

    @SuppressWarnings("deprecation")
    public void load() {
        // With no domain chosen, the user is sent back to the list and the WebView is not set up;
        // this activity does not finish itself here.
        if (SELECTED_DOMAIN == null) {
            Intent activity = new Intent(this, DomainActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);

            return;
        }

        // For a URL containing the checked substring, camera permission is requested up front and
        // the page's permission requests are granted below; other domains get no grant.
        if (SELECTED_DOMAIN.getUrl().contains("remaris.me")) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    1);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // grant runs on the UI thread, and getResources passes back every resource the
                // page asked for.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (SELECTED_DOMAIN.getUrl().contains("remaris.me")) {
                            request.grant(request.getResources());
                        }
                    }
                });
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Pattern p = Pattern.compile("^(https:\\/\\/[^\\/]*)\\/.*$");
                Matcher m = p.matcher(url);

                String mainDomain = null;
                if (m.find()) {
                    MatchResult mr = m.toMatchResult();
                    mainDomain = mr.group(1);
                }
                String host = mainDomain == null ? null : Uri.parse(url).getHost();
                // A rejected URL opens the domain list and then hands the URL to the system with
                // ACTION_VIEW; returning true keeps the WebView from loading it.
                if (mainDomain == null || !isAllowedHost(host)) {
                    Intent activity = new Intent(MainActivity.this, DomainActivity.class);
                    startActivity(activity);

                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Otherwise let the WebView load it
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Exposes ScriptCommands to page JavaScript as hostApp. Only its @JavascriptInterface
        // methods can be called, and they run on a WebView thread, which is why they post their UI
        // work with runOnUiThread.
        webView.addJavascriptInterface(new ScriptCommands(), "hostApp");

        String path = null;

        // May be null when OneSignal has no subscription yet; the playerId field is then left out
        // of the form.
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

        try {
            // Form-encoded login body in which each value is URL-encoded as UTF-8; for example,
            // the user name a b&c becomes a+b%26c.
            path = "username=" + URLEncoder.encode(SELECTED_DOMAIN.getUser(), "UTF-8")
                    + "&password=" + URLEncoder.encode(SELECTED_DOMAIN.getPassword(), "UTF-8")
                    + "&deviceName=" + URLEncoder.encode(DeviceName.getDeviceName(), "UTF-8")
                    + (playerId == null ? "" : ("&playerId=" + URLEncoder.encode(playerId, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            Log.e("Domena", "Greška kod logiranja u Remaris Mobile", e);
            Crashlytics.log(String.format("%s-%s: Greška kod logiranja u Remaris Mobile", SELECTED_DOMAIN.getUrl(), SELECTED_DOMAIN.getUser()));
        }

        webView.postUrl(SELECTED_DOMAIN.getFullUrl(), EncodingUtils.getBytes(path, "BASE64"));
        // The login check fires 20000 ms after posting; onDestroy removes it, and checkIfLoggedIn
        // returns early if the activity is finishing.
        timerHandler.postDelayed(timerRunnable, 20000);
    }

    /**
     * Runs once per load. If the page has not reported loggedIn by then, it shows an error whose
     * OK button returns to the domain list through logOut.
     */
    private void checkIfLoggedIn() {

        if (isFinishing())
            return;

        if (!loggedIn) {

            AlertDialog.Builder errorAlert = new AlertDialog.Builder(MainActivity.this);

            errorAlert.setTitle(R.string.title_invalid_login);
            errorAlert.setMessage(R.string.domain_error);
            errorAlert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ScriptCommands().logOut();
                }
            });

            errorAlert.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending check keeps it from firing after the activity is destroyed.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // resultCode is not checked: a decode gives result ok with the code as the second
        // argument, and a scanner error gives its message as the result.
        if (requestCode == QRScanActivity.REQUEST_QRCODESCAN) {
            if (data != null) {
                String qrcode  = data.getStringExtra("qr");
                String error  = data.getStringExtra("error");
                String result = error;

                if (qrcode != null)
                    result = "ok";

                String url = "javascript:qrCodeScanned('" + escapeJs(result) + "', '" + escapeJs(qrcode) + "');";
                webView.loadUrl(url);
            }
            else {
                // No data arrives when the scanner closes without setting a result, for example on
                // back; the page then receives cancelled with an empty code.
                String url = "javascript:qrCodeScanned('" + "cancelled" + "', '');";
                webView.loadUrl(url);
            }
        }
    }

    // Checks whether the host is one of the Remaris domains or a subdomain of one
    private static boolean isAllowedHost(String host) {
        if (host == null)
            return false;

        // Matching ignores case and respects label boundaries: for a base b, the hosts b and m.b
        // pass, but xb fails because it lacks the leading dot.
        String lowerHost = host.toLowerCase(Locale.ROOT);
        String[] allowed = new String[]{Domain.DOMAIN_SUFFIX, "remaris.si", "remaris.ba", "remaris.me"};
        for (String entry : allowed) {
            String base = entry.toLowerCase(Locale.ROOT);
            // A leading dot on an entry is dropped, so dotted and plain entries compare the same
            // way; an entry that ends up empty is skipped.
            if (base.startsWith("."))
                base = base.substring(1);
            if (base.isEmpty())
                continue;
            if (lowerHost.equals(base) || lowerHost.endsWith("." + base))
                return true;
        }

        return false;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null)
            return null;

        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here on key down: the page's #backButton is clicked through
        // jQuery's $ if it exists, otherwise hostApp.logOut returns to the domain list.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_BACK))) {
            webView.loadUrl("javascript:if ($('#backButton').length) { $('#backButton').click(); } else { hostApp.logOut();  }");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Its methods are called from page JavaScript on a WebView thread; UI work is posted to the
     * main thread and skipped once the activity is finishing.
     */
    private class ScriptCommands {

        @JavascriptInterface
        public void logOut() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing())
                        return;

                    Intent activity = new Intent(MainActivity.this, DomainActivity.class);
                    // CLEAR_TOP brings back the existing DomainActivity below this one and closes
                    // the activities above it, including this one.
                    activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(activity);
                }
            });
        }

        @JavascriptInterface
        public void loggedIn() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (isFinishing())
                        return;

                    // Once this flag is set, the 20-second check shows no timeout dialog.
                    loggedIn = true;

                    progressBarView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void loginFailed() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (isFinishing())
                        return;

                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(MainActivity.this);

                    errorAlert.setTitle(R.string.title_invalid_login);
                    errorAlert.setMessage(R.string.message_invalid_login);

                    errorAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logOut();
                        }
                    });

                    // Not cancelable, so the dialog can only be left through OK, which calls
                    // logOut.
                    errorAlert.setCancelable(false);

                    errorAlert.create().show();
                }
            });
        }

        @JavascriptInterface
        public void startQRScan() {
            // Started without switching to the UI thread; the scan result comes back through
            // onActivityResult.
            Intent activity = new Intent(MainActivity.this, QRScanActivity.class);

            startActivityForResult(activity, QRScanActivity.REQUEST_QRCODESCAN);
        }

    }

}
