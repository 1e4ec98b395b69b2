/*
 * Drives the sign-up page on top of the base auth layout, adding a privacy-policy link, tinted
 * password backgrounds and an enable rule for the register button. A click on the register control
 * validates the input and fetches a Firebase messaging token. Only after that does it send a
 * Registration request with the email, password and token. The reply and network failures arrive
 * on the EventBus on the main thread. Success hands control to SplashManager; every error hides
 * the progress overlay and shows a snackbar chosen by the kind of error. The login button moves
 * the auth pager to page 1.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.SplashManager;
import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.request.Registration;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.util.KeyboardUtils;
import me.brivira.sendeeapp.util.Util;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registration page of the auth pager. The email, password and repeat fields and both buttons come
 * from AbsAuthFragment.
 */
public class RegistrationFragment extends AbsAuthFragment implements View.OnClickListener {

    private View root;
    private View progressbarContainer;
    private TextView tvPrivaciPolicy = null;
    private TextView tvTermOfUse = null;
    private ImageView ivCurrentPasswordBg;
    private ImageView ivPasswordAgainBg;
    private ImageView ivPasswordBg;
    private LinearLayout llPrivacy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view comes from the base class. The whole inflated view also serves as the snackbar
        // anchor and the keyboard target.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        root = view;
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        tvPrivaciPolicy = view.findViewById(R.id.tvPrivaciPolicy);

        tvTermOfUse = view.findViewById(R.id.tvTermOfUse);

        ivCurrentPasswordBg = view.findViewById(R.id.ivCurrentPasswordBg);
        ivPasswordBg= view.findViewById(R.id.ivPasswordBg);
        ivPasswordAgainBg= view.findViewById(R.id.ivPasswordAgainBg);
        llPrivacy= view.findViewById(R.id.llPrivacy);

        // All three password backgrounds get the same complementary_2 tint.
        ivCurrentPasswordBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));
        ivPasswordBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));
        ivPasswordAgainBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));

        // The repeat field gets the inherited inputLengthWatcher as well.
        etPasswordAgain.addTextChangedListener(inputLengthWatcher);
        // Done on the keyboard only hides the keyboard and consumes the action by returning true;
        // it does not submit. Other actions return false and keep their default handling.
        etPasswordAgain.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(root);
                return true;
            }
            return false;
        });

        // Opens the policy URL from resources in whichever app handles ACTION_VIEW.
        llPrivacy.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privaci_policy_url))));
        });

        btnRegistration.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        return view;
    }

    @Override
    public int getViewResId() {
        return R.layout.fragment_registration;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(Registration.ResponseEvent response) {
        BaseResponse baseResponse = response.getResponse().body();
        // On success the overlay stays visible while SplashManager moves on. It is hidden only on
        // the error path.
        if (!baseResponse.hasError()) {
            SplashManager.startSecondSplashIfNeed(getActivity(), true);
        } else {
            // Only this exact error code gets the email-exists message. Any other error code gets
            // the generic one.
            if (baseResponse.getErrorInfo().equals("ERROR_REGISTRATION_EXIST")) {
                Snackbar.make(root, R.string.email_exists, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
            }
            progressbarContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(Registration.FailedEvent response) {
        // UnknownHostException and SocketTimeoutException each get their own connection message.
        // Any other throwable gets the generic one.
        if (response.getThrowable() instanceof UnknownHostException) {
            Snackbar.make(root, R.string.cannot_connect_to_server, Snackbar.LENGTH_LONG).show();
        } else if (response.getThrowable() instanceof SocketTimeoutException) {
            Snackbar.make(root, R.string.cannot_connect_to_server_check_internet, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
        progressbarContainer.setVisibility(View.GONE);
    }

    private void registration() {
        // The keyboard is hidden before validation, whether or not the input passes.
        Util.hideKeyboard(getActivity().getWindow());
        if (inputValidation()) {
            progressbarContainer.setVisibility(View.VISIBLE);
            // The request carries the Firebase messaging token and is only sent once that token
            // arrives. Without a token (e.g. offline) the overlay goes and the error is shown.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    // The fields are read when the token arrives, not at the click, so edits made
                    // in between go into the request.
                    new Registration(etEmail.getText().toString(), etPassword.getText().toString(),
                            s).makeRequest((BaseActivity) getActivity());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    progressbarContainer.setVisibility(View.GONE);
                    showErrorSnackBar(root, e);
                }
            });

        }
    }

    @Override
    public void doWhenTextChanged() {
        // The button is enabled only while all three fields are non-empty. No format or match
        // check happens here; that is left to inputValidation at submit.
        if (etEmail.getText().length() > 0 && etPassword.getText().length() > 0 &&
                etPasswordAgain.getText().length() > 0) {
            btnRegistration.setEnabled(true);
        } else {
            btnRegistration.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Starts the chain in registration(): validation, then the token, then the request.
            case R.id.btnChangePassword :
                registration();
                break;

            case R.id.btnLogin:
                // The page switch happens only inside AuthPagerActivity. Under any other host the
                // click does nothing.
                if (getActivity() instanceof AuthPagerActivity) {
                    ((AuthPagerActivity) getActivity()).setPage(1);
                }
                break;
        }
    }
}
