/*
 * Dialog for changing the account password, with fields for the current password, the new one and
 * its confirmation. The fields are checked when OK is pressed and then sent to the server on a
 * background task. The OK button's listener is replaced in onShow, so pressing OK does not close
 * the dialog; it closes only after the server reports success. Edits to either new-password field
 * update updateConfirmed and the mismatch indicator, and onClick requires both that flag and an
 * exact match. The task is kept in backgroundTask so onDestroy can cancel it.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {

    private View dialogView;
    private EditText originalField;
    private EditText updatedField;
    private EditText confirmationField;
    private TextView updatedPasswordMismatch;
    private AsyncTask backgroundTask;
    /**
     * True while the new password starts with the confirmation text. New "abc123" with
     * confirmation "abc" gives true and shows no error, while "abd" gives false and shows the
     * error icon and message. An empty confirmation counts as a prefix, so it gives true.
     */
    private boolean updateConfirmed = false;
    private ProgressDialog progress;

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        final AlertDialog dlg = PLUtil.getAlertDialogBuilder(getActivity())
                .setTitle(R.string.Change_Password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button exists only once the dialog is shown, so its listener is swapped
        // here. Swapping it stops the default close on OK.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ChangePasswordDialogFragment.this);
            }
        });
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = PLUtil.inflate(R.layout.change_password, container);
        originalField = (EditText) dialogView.findViewById(R.id.current);
        updatedField = (EditText) dialogView.findViewById(R.id.updated);
        confirmationField = (EditText) dialogView.findViewById(R.id.confirm);
        updatedPasswordMismatch = (TextView) dialogView.findViewById(R.id.error_message);
        // Edits to either new-password field update updateConfirmed.
        updatedField.addTextChangedListener(this);
        confirmationField.addTextChangedListener(this);
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        PLUtil.analyticsSendView("Edit Password");
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a request that is already running. onCancelled then
        // dismisses the progress dialog in place of onPostExecute.
        if (backgroundTask != null) backgroundTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        PLUtil.toggleSoftKeyboard(originalField);

        String errorMessage = null;
        String original = originalField.getText().toString();
        String updated  = updatedField.getText().toString();
        String confirmed  = confirmationField.getText().toString();

        // Checks run in order: current password present, both new fields present, exact match,
        // then updateConfirmed. Only the first failure is toasted.
        if (!PLUtil.validateString(original)) {
            errorMessage = getString(R.string.Supply_current_password);
        } else if (!PLUtil.validateString(updated) || !PLUtil.validateString(confirmed)) {
            errorMessage = getString(R.string.Supply_new_password);
        } else if (!updated.equals(confirmed)) {
            errorMessage = getString(R.string.New_passwords_dont_match);
        } else if (!updateConfirmed) {
            errorMessage = getString(R.string.New_passwords_dont_match);
        } else {
            // Passes the current and new passwords to the task, then shows a progress dialog that
            // is indeterminate and cannot be cancelled by the user.
            backgroundTask = new ChangePasswordOnServer().execute(original,updated);
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.Saving_in_progress), true, false);
        }

        if (errorMessage != null) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Compares the whole contents of both fields, whichever field raised the event.
        if (updatedField.getText() != null &&
                updatedField.getText().toString().startsWith(confirmationField.getText().toString())) {
            updateConfirmed = true;
            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            updatedPasswordMismatch.setVisibility(View.INVISIBLE);
        } else {
            updateConfirmed = false;
            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.indicator_input_error,0);
            updatedPasswordMismatch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private class ChangePasswordOnServer extends AsyncTask<CharSequence, Void, String> {
        @Override
        protected String doInBackground(CharSequence... params) {
            // A null reply gives a generic message. An "error" array gives its non-empty "msg"
            // values, joined by newlines. Any other reply returns null, which onPostExecute treats
            // as success.
            JSONObject result = Api.ChangePassword(params[0].toString(), params[1].toString());
            String errorMessage = null;
            if (result == null) {
                errorMessage = "Unknown error occurred. Please try again later.";
            } else if (result.has("error")) {
                JSONArray errorArray = result.optJSONArray("error");
                List<String> errors = new ArrayList<String>();
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject errorDict = errorArray.optJSONObject(i);
                    if (PLUtil.validateString(errorDict.optString("msg"))) {
                        errors.add(errorDict.optString("msg"));
                    }
                }
                errorMessage = Joiner.on("\n").join(errors);
            }
            return errorMessage;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Cleared so that onDestroy does not try to cancel a task that has already finished.
            backgroundTask = null;
            progress.dismiss();
            Toast.makeText(getActivity(), PLUtil.validateString(errorMessage) ? errorMessage : getString(R.string.Password_changed), Toast.LENGTH_LONG).show();
            // The dialog closes only on success; after an error it stays open so the user can
            // correct the fields.
            if (!PLUtil.validateString(errorMessage)) {
                PLUtil.analyticsTrackEvent("Edit Password", "Password changed");
                dismiss();
            }
        }
    }
}
