/*
 * Collects the current password and a new password typed twice, and sends a ChangePassword request
 * only when the two new entries are equal. One shared TextWatcher turns the change button on or
 * off after each edit. While a request runs, progressbarContainer is shown. The two @Subscribe
 * handlers run on the main thread and hide it again, then either close the hosting activity or
 * show a snackbar. The close button finishes the activity without sending anything.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.request.ChangePassword;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    private View root;
    private View progressbarContainer;

    private FontEditText etCurrentPassword;
    private FontEditText etPassword;
    private FontEditText etPasswordAgain;
    private FontButton btnChangePassword;

    private ImageView ivCurrentPasswordBg;
    private ImageView ivPasswordBg;
    private ImageView ivPasswordAgainBg;

    private ImageView btnClose;

    /**
     * Shared by all three fields, so an edit in any one re-checks every field. Only length is
     * tested, so a single space counts as input; whether the new entries match is left to
     * changePassword.
     */
    protected final TextWatcher inputLengthWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Example: with lengths 5, 8 and 0, the button is disabled until the repeat field gets
            // a character. Before the first edit, the button keeps the state set by the layout.
            btnChangePassword.setEnabled(etCurrentPassword.getText().length() > 0 &&
                    etPassword.getText().length() > 0 &&
                    etPasswordAgain.getText().length() > 0);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        root = view.findViewById(R.id.root);
        btnClose = view.findViewById(R.id.btnClose);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);

        etCurrentPassword = view.findViewById(R.id.etCurrentPassword);
        etPassword = view.findViewById(R.id.etPassword);
        etPasswordAgain = view.findViewById(R.id.etPasswordAgain);

        btnChangePassword = view.findViewById(R.id.btnChangePassword);

        ivCurrentPasswordBg = view.findViewById(R.id.ivCurrentPasswordBg);
        ivPasswordBg = view.findViewById(R.id.ivPasswordBg);
        ivPasswordAgainBg = view.findViewById(R.id.ivPasswordAgainBg);

        ivCurrentPasswordBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));
        ivPasswordBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));
        ivPasswordAgainBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));


        // Attached only after every field and btnChangePassword are bound, because the watcher
        // reads all of them on each change.
        etCurrentPassword.addTextChangedListener(inputLengthWatcher);
        etPassword.addTextChangedListener(inputLengthWatcher);
        etPasswordAgain.addTextChangedListener(inputLengthWatcher);

        btnClose.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);

        loadTheme();


        return view;
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart by view id; any other id falls
        // through and does nothing.
        switch (view.getId()) {
            case R.id.btnClose:
                getActivity().finish();
                break;
            case R.id.btnChangePassword:
                changePassword();
                break;
            default:
                break;
        }
    }


    /**
     * The spinner is hidden first in both branches. If the body reports an error, a wrong-password
     * snackbar appears and the screen stays open for another try. Otherwise the activity finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ChangePassword.ResponseEvent event) {
        progressbarContainer.setVisibility(View.GONE);

        BaseResponse response = event.getResponse().body();
        if (response.hasError()) {
            Snackbar.make(root, R.string.wrong_password, Snackbar.LENGTH_SHORT).show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * A failure event carries a throwable instead of a response; it is passed to the shared
     * showErrorSnackBar after the spinner is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(ChangePassword.FailedEvent event) {
        progressbarContainer.setVisibility(View.GONE);

        showErrorSnackBar(root, event.getThrowable());
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        Theme.load("ic_back.png", btnClose);
    }

    /**
     * Only the two new entries are compared, with String.equals, so case and spaces count: "abc"
     * and "abc " do not match and no request is sent. On a match, the spinner is shown before the
     * request starts. The arguments are passed in order: current user, current password, new
     * password. The host activity must be a BaseActivity for the cast.
     */
    private void changePassword() {
        Util.hideKeyboard(getActivity().getWindow());
        String newPass = etPassword.getText().toString();
        String newPassAgain = etPasswordAgain.getText().toString();

        if (newPass.equals(newPassAgain)) {
            progressbarContainer.setVisibility(View.VISIBLE);
            new ChangePassword(QPApp.getApp().getCurrentUser(), etCurrentPassword.getText().toString(), etPassword.getText().toString()).makeRequest((BaseActivity) getActivity());
        } else {
            Snackbar.make(root, R.string.passwords_not_match, Snackbar.LENGTH_SHORT).show();
        }
    }

}
