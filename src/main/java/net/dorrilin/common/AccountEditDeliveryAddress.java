/*
 * Screen that creates or edits one delivery address (phone, email or postal) for an account. When
 * accountLoaded runs, it loads the address whose ID came in the intent, or builds a new one of the
 * requested type, and updateUI shows the fields that type needs. The done button checks the input,
 * then UpdateDeliveryAddressTask copies the form into the address and sends it through
 * Api.accountDeliveryAddressUpdate. On success the task stores the address in the local db,
 * broadcasts an account change and closes the screen. The address field is shared by the click
 * handler, updateUI and the task, and it stays null until accountLoaded has run.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.DeliveryAddress;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditDeliveryAddress extends PLAccountActivity {
    /**
     * Stays -1 when the intent carries no ID, which means a new address is being created.
     */
    private int deliveryAddressID;
    private DeliveryAddress address;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private AsyncTask updateDeliveryAddressTask;

    private EditText value;
    private View extraFields;
    private Spinner locationSpinner;

    private String[] types = PLApplication.getContext().getResources().getStringArray(R.array.addressTypes);
    private String[] locations = PLApplication.getContext().getResources().getStringArray(R.array.addressLocations);

    @Override
    protected String getAnalyticsViewTitle() {
        return "Add/Edit Delivery Address";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_delivery_address);

        View customView = PLUtil.inflate(R.layout.actionbar_custom_view_done_discard, null);
        customView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to save until accountLoaded has set address.
                if (address == null) {
                    return;
                }
                // Only reached once address is set, because inputIsEmpty switches on the address
                // type.
                if (inputIsEmpty()) {
                    PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this)
                            .setMessage(R.string.You_must_provide_input)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                else {
                    updateDeliveryAddressTask = new UpdateDeliveryAddressTask().execute();
                }
            }
        });
        customView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        // The mask turns on the custom done/discard view and turns off the home icon and the
        // title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        locationSpinner = (Spinner) findViewById(R.id.location);
        value = (EditText) findViewById(R.id.row_text);
        extraFields = findViewById(R.id.extraAddressFields);

        // The location choices come from the "validPhoneNumberLocations" setting, read as a JSON
        // array. If it does not parse, the catch leaves adapter null and the resource list is used
        // instead. A valid but empty array still builds an adapter, so the spinner is then empty
        // with no fallback.
        ArrayAdapter<CharSequence> adapter = null;
        try {
            JSONArray arr = new JSONArray(PLUtil.getSetting("validPhoneNumberLocations", ""));
            List<CharSequence> items = new ArrayList<CharSequence>();
            for (int i = 0; i < arr.length(); i++) {
                items.add(arr.optString(i));
            }
            adapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner_item, items);
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
        }
        if (adapter == null) {
            adapter = ArrayAdapter.createFromResource(this, R.array.addressLocations, R.layout.simple_spinner_item);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task skips all of its onPostExecute work, so no dialog or db write happens
        // after the screen is gone.
        if (updateDeliveryAddressTask != null) {
            updateDeliveryAddressTask.cancel(true);
        }
    }

    @Override
    protected void accountLoaded() {
        deliveryAddressID = getIntent().getIntExtra("deliveryAddressID", -1);
        if (deliveryAddressID != -1) {
            try {
                // queryForId may find no row; address then stays null and a new one is built
                // below.
                address = db.getDeliveryAddresses().queryForId(deliveryAddressID);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
        if (address == null) {
            // The type comes as an index in the intent and defaults to the index of PHONE.
            address = new DeliveryAddress(account, DeliveryAddress.Type.indexToType(getIntent().getIntExtra("addressType", DeliveryAddress.Type.indexOf(DeliveryAddress.Type.PHONE))));
        }
        updateUI();
        // Leaves the loading view and shows the form only after address exists, because updateUI
        // and the done button need it.
        viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
    }

    /**
     * For ADDRESS the input counts as empty only if line one, city, state and postal are all
     * blank; line two is not checked. For example, a city alone is enough. A type outside the
     * three cases is never treated as empty.
     */
    private boolean inputIsEmpty() {
        switch (address.getType()) {
            case PHONE:
            case EMAIL:
                return value.getText().toString().trim().length() == 0;
            case ADDRESS:
                int fields[] = {R.id.row_text, R.id.addressCity, R.id.addressState, R.id.addressPostal};
                for (int fieldID : fields) {
                    EditText v = (EditText) findViewById(fieldID);
                    if (v.getText().toString().trim().length() > 0) {
                        return false;
                    }
                }
                return true;
        }
        return false;
    }

    private void updateUI() {
        value.setVisibility(View.VISIBLE);
        // The main text field holds the phone number, the email or the first address line,
        // depending on the type.
        value.setText(address.getValue());
        switch (address.getType()) {
            case PHONE:
                value.setHint(R.string.phone_hint);
                value.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Finds the stored location in whichever list the adapter was built from, so the
                // spinner shows the saved choice.
                locationSpinner.setSelection(((ArrayAdapter<CharSequence>)locationSpinner.getAdapter()).getPosition(address.getLocation()));
                locationSpinner.setVisibility(View.VISIBLE);
                extraFields.setVisibility(View.GONE);
                break;
            case EMAIL:
                value.setHint("john.doe@email.net");
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                locationSpinner.setVisibility(View.GONE);
                extraFields.setVisibility(View.GONE);
                break;
            case ADDRESS:
                value.setHint(R.string.Address);
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                locationSpinner.setVisibility(View.GONE);
                ((EditText)findViewById(R.id.addressLine2)).setText(address.getValue2());
                ((EditText)findViewById(R.id.addressCity)).setText(address.getCity());
                ((EditText)findViewById(R.id.addressState)).setText(address.getState());
                ((EditText)findViewById(R.id.addressPostal)).setText(address.getPostal());
                extraFields.setVisibility(View.VISIBLE);
                break;
        }
    }

    private class UpdateDeliveryAddressTask extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEditDeliveryAddress.this, getString(R.string.Saving_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The form is written into the shared address before sending. Only ADDRESS sends the
            // extra fields, and only PHONE sends a spinner location.
            address.setValue(value.getText().toString());
            if (address.getType() == DeliveryAddress.Type.ADDRESS) {
                address.setValue2(((EditText)findViewById(R.id.addressLine2)).getText().toString());
                address.setCity(((EditText)findViewById(R.id.addressCity)).getText().toString());
                address.setState(((EditText)findViewById(R.id.addressState)).getText().toString());
                address.setPostal(((EditText)findViewById(R.id.addressPostal)).getText().toString());
            }
            else if (address.getType() == DeliveryAddress.Type.PHONE) {
                address.setLocation(locationSpinner.getSelectedItem().toString());
            }
            // A null return is reported as a generic save error in onPostExecute.
            return Api.accountDeliveryAddressUpdate(accountID, address);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (!isCancelled()) {
                String message = null;
                if (result == null) {
                    message = "An error occurred saving your contact information. Please try again.";
                }
                else if (result.has("errors")) {
                    // error occurred updating address
                    JSONArray array = result.optJSONArray("errors");
                    // Error strings are joined with newlines. For example, ["Bad city","Bad zip"]
                    // gives "Bad city\nBad zip". An empty errors array leaves the message empty.
                    message = "";
                    String sep = "";
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            message += sep;
                            message += array.optString(i);
                            sep = "\n";
                        }
                    }
                    else {
                        message = "An error occurred saving your contact information. Please try again.";
                    }
                }

                // message stays null when the result is non-null and has no "errors" key; that
                // case goes to the else branch, which saves. On a failure the progress dialog is
                // closed but the screen stays open, so the user can retry.
                if (PLUtil.validateString(message)) {
                    progressDialog.dismiss();
                    PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                else {
                    // The server can assign a different ID from the local one. For example, with
                    // local ID 5 and a returned ID of 9, row 5 is deleted and the address is saved
                    // as 9, so no stale copy remains.
                    if (result.has("deliveryAddressID")) {
                        if (address.getId() != null && !address.getId().equals(result.optInt("deliveryAddressID"))) {
                            try {
                                db.getDeliveryAddresses().deleteById(address.getId());
                            } catch (SQLException e) {
                                PLLog.printStackTrace(e);
                            }
                        }
                        address.setId(result.optInt("deliveryAddressID"));
                    }
                    try {
                        // Inserts a new address or updates the row with the same ID.
                        db.getDeliveryAddresses().createOrUpdate(address);
                    } catch (SQLException e) {
                        PLLog.printStackTrace(e);
                    }
                    // Tells other screens that this account's delivery addresses changed;
                    // accountID identifies which account.
                    Intent intent = new Intent(Constants.BROADCAST_ACCOUNT_CHANGED);
                    intent.putExtra(Account.ACCOUNT_CHANGE_KEY, Account.ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS);
                    intent.putExtra("accountID", accountID);
                    PLUtil.sendBroadcast(intent);
                    progressDialog.dismiss();
                    // Closes only after a successful save and the local db write attempt.
                    finish();
                }
            }
        }
    }
}
