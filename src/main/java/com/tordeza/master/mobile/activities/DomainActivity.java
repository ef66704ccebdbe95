/*
 * Shows the saved domain logins in a list, adds a login through a dialog, deletes one after
 * confirmation, and opens MainActivity for a tapped entry. The adapter reads
 * RemarisMasterApplication.DOMAINS directly, so every add or remove goes through the application's
 * static helpers and is followed by notifyDataSetChanged. The chosen entry reaches MainActivity
 * through the static SELECTED_DOMAIN field rather than the Intent. After a successful delete, when
 * OneSignal has a player id, the removed login and that id are posted in the background to the
 * domain's mobile API URL.
 */
package com.tordeza.master.mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tordeza.master.mobile.R;
import com.tordeza.master.mobile.RemarisMasterApplication;
import com.tordeza.master.mobile.model.Domain;
import com.jaredrummler.android.device.DeviceName;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DomainActivity extends Activity {

    /**
     * Kept as a field so the dialog callbacks can notify it after the shared list changes.
     */
    private TokenListAdapter tokenAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_token);

        tokenAdapter = new TokenListAdapter();

        ListView listTokens = findViewById(R.id.listViewDomains);

        listTokens.setAdapter(tokenAdapter);
        listTokens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                              @Override
                                              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                  // Must be set before startActivity, because
                                                  // MainActivity.load reads it in onCreate and sends
                                                  // the user back here when it is null.
                                                  MainActivity.SELECTED_DOMAIN = (Domain) (parent.getAdapter().getItem(position));

                                                  Intent activity = new Intent(DomainActivity.this, MainActivity.class);

                                                  startActivity(activity);
                                              }
                                          }
        );
    }


    /**
     * Builds the add dialog. Validation and saving happen only when the positive button is
     * pressed: domain, user and password are checked in that order, and the first empty one stops
     * the save with its own error dialog.
     */
    public void onAddDomain(View view) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Inflated without a parent because the dialog hosts it; the three EditTexts are read from
        // this view inside the button callback.
        final View alertView = getLayoutInflater().inflate(R.layout.alert_token, null);

        alert.setView(alertView);
        alert.setTitle(R.string.title_add_new_domain);

        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String domain = ((EditText) alertView.findViewById(R.id.editTextDomain)).getText().toString();
                String user = ((EditText) alertView.findViewById(R.id.editTextUser)).getText().toString();
                String password = ((EditText) alertView.findViewById(R.id.editTextPassword)).getText().toString();

                // TextUtils.isEmpty only rejects zero-length text, so input made only of spaces
                // passes these checks.
                if (TextUtils.isEmpty(domain)) {
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(DomainActivity.this);

                    errorAlert.setTitle(R.string.title_invalid_data);
                    errorAlert.setMessage(R.string.message_missing_domain);
                    errorAlert.setNeutralButton(R.string.ok, null);

                    errorAlert.create().show();

                    return;
                }

                if (TextUtils.isEmpty(user)) {
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(DomainActivity.this);

                    errorAlert.setTitle(R.string.title_invalid_data);
                    errorAlert.setMessage(R.string.message_missing_user);
                    errorAlert.setNeutralButton(R.string.ok, null);

                    errorAlert.create().show();

                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(DomainActivity.this);

                    errorAlert.setTitle(R.string.title_invalid_data);
                    errorAlert.setMessage(R.string.message_missing_password);
                    errorAlert.setNeutralButton(R.string.ok, null);

                    errorAlert.create().show();

                    return;
                }

                // addDomain strips the suffix and persists the list. False means the same URL and
                // user pair is already saved, so the list needs no refresh. The success toast
                // shows the domain as typed, before the suffix is stripped.
                if (!RemarisMasterApplication.addDomain(DomainActivity.this, domain, user, password))
                    Toast.makeText(DomainActivity.this, R.string.toast_domain_already_added, Toast.LENGTH_LONG).show();
                else {
                    tokenAdapter.notifyDataSetChanged();
                    Toast.makeText(DomainActivity.this, getResources().getString(R.string.toast_domain_added, domain), Toast.LENGTH_LONG).show();
                }

            }
        });

        alert.create().show();
    }

    /**
     * Has no storage of its own: count, items and ids come straight from the shared DOMAINS list,
     * so the ListView sees changes only after notifyDataSetChanged.
     */
    class TokenListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return RemarisMasterApplication.DOMAINS.size();
        }

        @Override
        public Object getItem(int position) {
            return RemarisMasterApplication.DOMAINS.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the Domain object's hashCode as the id; hasStableIds is not overridden, so the
            // ListView does not depend on these ids.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given. Both texts and the remove listener are set
            // again on every call, so nothing from the row's previous item carries over.
            if (convertView == null) {
                convertView = DomainActivity.this.getLayoutInflater().inflate(R.layout.item_domain, parent, false);
            }

            final Domain domain = (Domain) getItem(position);

            ((TextView) convertView.findViewById(R.id.textViewDomain)).setText(domain.getUrl());
            ((TextView) convertView.findViewById(R.id.textViewUser)).setText(domain.getUser());

            // The listener captures this row's Domain, so the dialog deletes by that entry's URL
            // and user rather than by list position.
            convertView.findViewById(R.id.buttonRemoveToken).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(DomainActivity.this);

                    alert.setTitle(R.string.title_delete_domain);
                    alert.setMessage(getResources().getString(R.string.message_delete_domain, domain.getUrl()));
                    alert.setNegativeButton(R.string.no, null);
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // False means no matching entry was found, for example when the same
                            // entry was already removed from another dialog.
                            if (!RemarisMasterApplication.removeDomain(DomainActivity.this, domain.getUrl(), domain.getUser()))
                                Toast.makeText(DomainActivity.this, R.string.toast_domain_not_removed, Toast.LENGTH_LONG).show();
                            else {
                                tokenAdapter.notifyDataSetChanged();
                                Toast.makeText(DomainActivity.this, R.string.toast_domain_removed, Toast.LENGTH_LONG).show();

                                // The device request is sent only when OneSignal has a player id;
                                // without one, the local delete still stands and nothing is
                                // posted.
                                String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

                                if (playerId != null) {
                                    final MediaType JSON
                                            = MediaType.parse("application/json; charset=utf-8");

                                    // JSON body fields: the deleted login's user name and
                                    // password, the OneSignal player id, and the readable device
                                    // name from DeviceName.
                                    Map<String, String> values = new HashMap<>();
                                    values.put("username", domain.getUser());
                                    values.put("password", domain.getPassword());
                                    values.put("playerId", playerId);
                                    values.put("deviceName", DeviceName.getDeviceName());

                                    JSONObject json = new JSONObject(values);

                                    final OkHttpClient client = new OkHttpClient();

                                    RequestBody body = RequestBody.create(JSON, json.toString());
                                    Request request = new Request.Builder()
                                            .url(domain.getMobileApiFullUrl())
                                            .post(body)
                                            .build();

                                    // enqueue runs the request on OkHttp's background threads, so
                                    // the callbacks below are off the UI thread and touch no
                                    // views.
                                    Call call = client.newCall(request);

                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            // Logged locally and to Crashlytics with the URL and
                                            // user, but not the password.
                                            Log.e("Domena", "Greška kod slanja zahtjeva za brisanje uređaja", e);
                                            Crashlytics.log(String.format("%s-%s: Greška kod slanja zahtjeva za brisanje uređaja", domain.getUrl(), domain.getUser()));
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // The response is closed before its status is read.
                                            // Any status other than 200, including other 2xx
                                            // codes, ends in the IOException.
                                            response.close();
                                            if (response.isSuccessful()) {
                                                if (response.code() != 200) {
                                                    throw new IOException(getString(R.string.delete_device_from_database_error));
                                                }
                                            }
                                            else {
                                                throw new IOException(getString(R.string.delete_device_from_database_error));
                                            }

                                        }
                                    });

                                }

                            }
                        }
                    });
                    alert.create().show();
                }

            });

            return convertView;
        }
    }

}
