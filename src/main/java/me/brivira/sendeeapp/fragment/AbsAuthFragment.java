/*
 * Base for form screens that take an email, a password and, when the layout has one, a repeated
 * password. A subclass names the layout and gets doWhenTextChanged after each edit of the email or
 * password field. inputValidation checks the whole form and reports every problem in one snackbar.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.util.Util;

public abstract class AbsAuthFragment extends BaseFragment {
    protected EditText etEmail = null;
    protected EditText etPassword = null;
    protected EditText etPasswordAgain = null;

    protected Button btnRegistration = null;
    protected Button btnLogin = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getViewResId(), container, false);

        etEmail = root.findViewById(R.id.etCurrentPassword);
        etPassword = root.findViewById(R.id.etPassword);
        // findViewById returns null when the subclass layout has no such view; a null
        // etPasswordAgain makes inputValidation skip the repeat checks.
        etPasswordAgain = root.findViewById(R.id.etPasswordAgain);

        btnLogin = root.findViewById(R.id.btnLogin);
        btnRegistration = root.findViewById(R.id.btnChangePassword);

        // Only these two fields are watched, so typing in the repeated password does not call
        // doWhenTextChanged.
        etEmail.addTextChangedListener(inputLengthWatcher);
        etPassword.addTextChangedListener(inputLengthWatcher);

        return root;
    }

    //For child classes
    public abstract int getViewResId();
    public abstract void doWhenTextChanged();

    /**
     * Every check runs and appends its message plus a newline, so the user sees all problems at
     * once. Example: email "ab" with passwords "abc" and "abcd" gives three lines: format, length
     * and mismatch. The repeated password's length is checked only when the first password has at
     * least 6 characters.
     */
    protected boolean inputValidation() {
        boolean result = true;
        StringBuilder sb = new StringBuilder();
        if (!Util.isValidEmail(etEmail.getText().toString())) {
            sb.append(getString(R.string.wrong_email_format));
            sb.append("\n");
            result = false;
        }
        if (etPassword.getText().length() < 6) {
            sb.append(getString(R.string.wrong_password_length));
            sb.append("\n");
            result = false;
        } else if (etPasswordAgain != null && etPasswordAgain.getText().length() < 6) {
            sb.append(getString(R.string.wrong_password_length));
            sb.append("\n");
            result = false;
        }
        if (etPasswordAgain != null &&
                !etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
            sb.append(getString(R.string.passwords_not_match));
            sb.append("\n");
            result = false;
        }
        if (sb.length() > 0) {
            // Drops the trailing newline after the last message.
            sb.deleteCharAt(sb.length() - 1);
        }
        if (!result) {
            // getView() must be non-null, so call this only while the fragment's view exists.
            Snackbar.make(getView(), sb.toString(), Snackbar.LENGTH_LONG).show();
        }
        return result;
    }

    protected final TextWatcher inputLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            doWhenTextChanged();
        }
    };
}
