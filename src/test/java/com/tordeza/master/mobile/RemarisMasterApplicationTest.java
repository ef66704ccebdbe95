/*
 * Checks that application start-up under Robolectric starts crash logging and registers with
 * OneSignal. On each onCreate it also reloads the DOMAINS JSON from the "preferences" store into
 * RemarisMasterApplication.DOMAINS, and sends a COUNTRY tag chosen from the first domain's
 * address.
 */
package com.tordeza.master.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.onesignal.OneSignal;
import com.tordeza.master.mobile.model.Domain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemarisMasterApplicationTest {

    @Test
    public void startLoadsSavedDomainsAndTagsCountryOfFirst() {
        RemarisMasterApplication app = (RemarisMasterApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already created the application before the test runs, so the first
        // Crashlytics line comes from Fabric starting the stub kit, whose message begins with
        // "started".
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.startsWith("started"));
        assertNotNull(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId());

        String[][] cases = {{"firma.remaris.ba", "FBIH"}, {"firma.remaris.si", "SLO"}, {"firma.remaris.me", "CG"}, {"firma", "HR"}};
        for (String[] c : cases) {
            app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                    .putString("DOMAINS", "[{\"url\":\"" + c[0] + "\",\"user\":\"ana\",\"password\":\"tajna\"},"
                            + "{\"url\":\"other.remaris.si\",\"user\":\"ivo\",\"password\":\"x\"}]").commit();
            ShadowLog.clear();
            // onCreate is called again by hand so that it rereads the JSON just committed. The log
            // was cleared just before, so only this run's lines are counted.
            app.onCreate();

            Domain first = RemarisMasterApplication.DOMAINS.get(0);
            assertEquals(2, RemarisMasterApplication.DOMAINS.size());
            assertEquals(c[0] + " ana tajna", first.getUrl() + " " + first.getUser() + " " + first.getPassword());
            // The country follows the first entry only, although the second is always a .si
            // domain: .ba gives FBIH, .si gives SLO, .me gives CG, and a bare name such as firma
            // gives HR.
            assertEquals("sendTag COUNTRY=" + c[1], ShadowLog.getLogsForTag("OneSignal").get(1).msg);
        }
    }
}
