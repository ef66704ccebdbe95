/*
 * Tests MainActivity, which shows the selected domain's site in a WebView. The login is posted to
 * the domain's login URL, and the page reports back through a JavaScript interface named hostApp,
 * whose methods the tests call by reflection. A failed login, or 20 seconds without one, opens a
 * dialog that leads back to DomainActivity. A WebView shadow records postUrl and the debugging
 * switch, and further tests cover which links stay in the page, the back key, starting a QR scan
 * and camera access for .me domains.
 */
package com.tordeza.master.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.onesignal.OneSignal;
import com.tordeza.master.mobile.R;
import com.tordeza.master.mobile.model.Domain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Registering the shadow here makes every WebView in these tests use PostingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {

    // Robolectric's WebView records no postUrl
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are static and never reset, so each test reads whatever its own activity
         * wrote last.
         */
        static String url;
        static String data;
        static boolean debugging;

        /**
         * This WebView method is static, so it is shadowed as a static method; a call from the app
         * stores its argument in debugging.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            // The posted bytes are kept as UTF-8 text so they can be compared to the expected
            // URL-encoded form.
            PostingWebView.data = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Sets the static domain before MainActivity is built; null stands for no domain chosen. The
     * user name holds an @ and the password a space, so URL encoding shows in the posted form.
     */
    static MainActivity start(String url) {
        MainActivity.SELECTED_DOMAIN = url == null ? null : new Domain(url, "ana@x", "taj na");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Calls a no-argument method on the object the activity registered as hostApp, as the page's
     * JavaScript would. setAccessible lets the call go through even if that class is not public.
     */
    static void page(Activity activity, String command) throws Exception {
        Object hostApp = shadowOf(webView(activity)).getJavascriptInterface("hostApp");
        Method method = hostApp.getClass().getMethod(command);
        method.setAccessible(true);
        method.invoke(hostApp);
    }

    /**
     * Runs posted main-looper work first, so an activity started from a posted task or a button
     * handler has been recorded.
     */
    static void assertStarted(Activity activity, Class<?> started) {
        ShadowLooper.idleMainLooper();
        assertEquals(started.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchWithNoDomainOpensDomainList() {
        assertStarted(start(null), DomainActivity.class);
    }

    @Test
    public void loadPostsLoginToFullUrl() {
        MainActivity activity = start("firma");
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertFalse(PostingWebView.debugging);
        // A bare firma is completed with .remaris.hr by Domain.
        assertEquals("https://firma.remaris.hr/mobile/login", PostingWebView.url);
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        // The form is URL-encoded: ana@x becomes ana%40x and taj na becomes taj+na. The player id
        // is the one the OneSignal stub created at start-up.
        assertEquals("username=ana%40x&password=taj+na&deviceName=Robolectric&playerId=" + playerId, PostingWebView.data);
    }

    @Test
    public void loggedInShowsPage() throws Exception {
        MainActivity activity = start("firma");
        page(activity, "loggedIn");
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarView).getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        // Running the clock 20 seconds after loggedIn brings no dialog, so reporting the login
        // stops the timeout.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recreatedScreenDropsOldLoginTimer() throws Exception {
        MainActivity.SELECTED_DOMAIN = new Domain("firma", "ana@x", "taj na");
        // recreate replaces the first activity with a new one. A timer left by the first instance
        // must not show a dialog once the new one reports loggedIn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        page(activity, "loggedIn");
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks the newest dialog's title and message, presses the given button and expects
     * DomainActivity to be started.
     */
    static void assertLoginDialogReturnsToDomainList(MainActivity activity, int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_invalid_login), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        assertStarted(activity, DomainActivity.class);
    }

    @Test
    public void loginTimeoutDialogReturnsToDomainList() {
        MainActivity activity = start("firma");
        // Without loggedIn, running the clock 20 seconds brings the timeout dialog with the
        // domain_error message, closed by its neutral button.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertLoginDialogReturnsToDomainList(activity, R.string.domain_error, AlertDialog.BUTTON_NEUTRAL);
    }

    @Test
    public void loginFailedDialogLogsOut() throws Exception {
        MainActivity activity = start("firma");
        page(activity, "loginFailed");
        // loginFailed shows the invalid-login message instead, closed by its positive button.
        assertLoginDialogReturnsToDomainList(activity, R.string.message_invalid_login, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void logOutAndQRScanStartTheirActivities() throws Exception {
        MainActivity activity = start("firma");
        page(activity, "logOut");
        assertStarted(activity, DomainActivity.class);
        page(activity, "startQRScan");
        // The scanner is started for a result with REQUEST_QRCODESCAN, so the scan comes back
        // through the activity result.
        assertEquals(QRScanActivity.REQUEST_QRCODESCAN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void linksOnAllowedHostsStayInPage() {
        MainActivity activity = start("firma");
        WebView view = webView(activity);
        // A false return means the WebView loads the link itself. These are https links on a
        // remaris domain or on a subdomain of one at any depth.
        for (String url : new String[]{"https://firma.remaris.hr/a", "https://remaris.si/", "https://x.remaris.ba/b", "https://a.b.remaris.me/c"})
            assertFalse(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // A true return means the app handles the link itself: it opens the link outside the app
        // and returns to the domain list. The cases are a foreign host, a host that only ends in
        // the same letters, plain http, and a remaris name used as the start of a foreign host.
        for (String url : new String[]{"https://evil.com/x", "https://notremaris.si/x", "http://firma.remaris.hr/a", "https://remaris.si.evil.com/x"}) {
            assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
            // getNextStartedActivity removes what it returns, so the browser intent must be read
            // before assertStarted reads the DomainActivity start.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(url), browser.getData());
            assertStarted(activity, DomainActivity.class);
        }
    }

    @Test
    public void backKeyRunsPageBackButton() {
        MainActivity activity = start("firma");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The back key is consumed, and it runs JavaScript in the page that acts on #backButton
        // when the page has one.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:if ($('#backButton').length)"));
    }

    @Test
    public void cameraOnlyForMeDomains() {
        for (String url : new String[]{"firma.remaris.me", "firma.remaris.si"}) {
            MainActivity activity = start(url);
            boolean me = url.endsWith(".me");
            // Only the .me domain asks for a runtime permission when the screen starts; the .si
            // domain asks for none.
            assertEquals(me, shadowOf(activity).getLastRequestedPermission() != null);
            final boolean[] granted = {false};
            // A page request for video capture is granted only for the .me domain; for the others
            // grant is never called.
            shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return null; }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { granted[0] = true; }
                public void deny() { }
            });
            assertEquals(me, granted[0]);
            if (me)
                assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }
}
