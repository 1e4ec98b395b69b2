package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.SplashManager;
import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.activity.ForgottenPassActivity;
import me.brivira.sendeeapp.network.request.Login;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.util.Util;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Log-in page of the auth pager. The email and password fields and both buttons come from
 * AbsAuthFragment; the layout has no repeat field, so the repeat checks are skipped.
 */
public class LoginFragment extends AbsAuthFragment implements View.OnClickListener {

    private View root;
    private View progressbarContainer;
    private TextView tvForgottenPass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The whole layout serves as the anchor for every snackbar here.
        root = view;
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        tvForgottenPass = view.findViewById(R.id.tvForgottenPass);

        btnLogin.setOnClickListener(this);
        btnRegistration.setOnClickListener(this);
        tvForgottenPass.setOnClickListener(this);

        return view;
    }

    @Override
    public int getViewResId() {
        return R.layout.fragment_login;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(Login.ResponseEvent response) {
        BaseResponse baseResponse = response.getResponse().body();
        if (!baseResponse.hasError()) {
            // The overlay is left visible here because the flow moves on to the splash.
            SplashManager.startSecondSplashIfNeed(getActivity(), false);
        } else {
            Snackbar.make(root, R.string.wrong_password, Snackbar.LENGTH_LONG).show();
            progressbarContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(Login.FailedEvent response) {
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, response.getThrowable());
    }

    private void login() {
        Util.hideKeyboard(getActivity().getWindow());
        // If validation fails, nothing is sent and the overlay stays hidden.
        if (inputValidation()) {
            progressbarContainer.setVisibility(View.VISIBLE);
            // The request carries the Firebase messaging token and is only sent once that token
            // arrives. Without a token (e.g. offline) the overlay goes and the error is shown.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    new Login(etEmail.getText().toString(), etPassword.getText().toString(),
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
        // The button is enabled only when both fields are non-empty. Content checks are left to
        // inputValidation.
        btnLogin.setEnabled(etEmail.getText().length() > 0 && etPassword.getText().length() > 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                login();
                break;

            case R.id.btnChangePassword:
                // Switches to the sign-up page, but only when hosted by AuthPagerActivity.
                if (getActivity() instanceof AuthPagerActivity) {
                    ((AuthPagerActivity) getActivity()).setPage(0);
                }
                break;

            case R.id.tvForgottenPass:
                startActivity(new Intent(getContext(), ForgottenPassActivity.class));
                break;
        }
    }
}
