/*
 * Keeps the saved domain logins in a static list that the activities share. At start-up the list
 * is loaded from private shared preferences as Gson JSON, and it is written back after each
 * successful add or remove. onCreate starts Crashlytics, loads the list, then initialises
 * OneSignal. loadDomains also clears the COUNTRY push tag and sets it again from the first saved
 * domain. addDomain and removeDomain change DOMAINS and then call storeDomains, so the stored JSON
 * follows the in-memory list.
 */
package com.tordeza.master.mobile;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordeza.master.mobile.model.Domain;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.LinkedList;
import java.util.List;

public class RemarisMasterApplication extends Application {

    public static final String PREFERENCES = "preferences";
    public static final String PREFERENCES_DOMAINS = "DOMAINS";
    /**
     * Null until loadDomains runs; the list adapter and addDomain read it directly, so it must be
     * loaded first.
     */
    public static List<Domain> DOMAINS;

    public RemarisMasterApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Runs before the OneSignal init chain below, although loadDomains already calls OneSignal
        // tag methods.
        loadDomains(this);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    public static void loadDomains(Context context) {
        DOMAINS = new Gson().fromJson(
                context
                        .getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                        .getString(PREFERENCES_DOMAINS, null),
                new TypeToken<List<Domain>>(){}.getType());

        // The preferences default is null when nothing has been stored yet, and Gson returns null
        // for null input, so the first run gets an empty list instead.
        if (DOMAINS == null) {
            DOMAINS = new LinkedList<>();
        }

        // The tag is cleared first, so an empty list leaves no COUNTRY tag. Otherwise only the
        // first saved domain decides it, and a URL matching none of the three checked substrings
        // gets the last value.
        OneSignal.deleteTag("COUNTRY");
        if (DOMAINS.size() > 0) {
            Domain domain = DOMAINS.get(0);
            if (domain.getUrl().contains("remaris.ba"))
                OneSignal.sendTag("COUNTRY", "FBIH");
            else if (domain.getUrl().contains("remaris.si"))
                OneSignal.sendTag("COUNTRY", "SLO");
            else if (domain.getUrl().contains("remaris.me"))
                OneSignal.sendTag("COUNTRY", "CG");
            else
                OneSignal.sendTag("COUNTRY", "HR");
        }
    }

    /**
     * Serialises the whole current DOMAINS list, replacing the earlier JSON under the same key;
     * commit writes synchronously on the calling thread.
     */
    public static void storeDomains(Context context) {
        context
                .getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putString(PREFERENCES_DOMAINS, new Gson().toJson(DOMAINS))
                .commit();
    }

    /**
     * The suffix is stripped before comparing, so a URL typed with or without it matches the same
     * entry. The password is not compared: adding the same URL and user again with a new password
     * returns false and keeps the old entry.
     */
    public static boolean addDomain(Context context, String url, String user, String password) {
        if (url.endsWith(Domain.DOMAIN_SUFFIX)) {
            // odstrani Domain.DOMAIN_SUFFIX za url
            url = url.substring(0, url.length() - Domain.DOMAIN_SUFFIX.length());
        }

        for (Domain domain : DOMAINS) {
            if (domain.getUrl().equals(url) && domain.getUser().equals(user))
                return false;
        }

        DOMAINS.add(new Domain(url, user, password));

        storeDomains(context);

        return true;
    }

    public static boolean removeDomain(Context context, String url, String user) {
        for (Domain domain : DOMAINS) {
            if (domain.getUrl().equals(url) && domain.getUser().equals(user)) {
                // The loop returns right after removing, so iteration does not continue over the
                // changed list.
                DOMAINS.remove(domain);

                storeDomains(context);

                return true;
            }
        }

        return false;
    }

}
