/*
 * Lets the user ask for a password reset by email. sendForgottenPassRequest checks the typed
 * address in two steps, empty first and then format. Only when both pass does it show the spinner
 * and start a ForgottenPassword request. The @Subscribe handlers run on the main thread: a
 * response event closes the activity, and a failure event hides the spinner and chooses a snackbar
 * text from the throwable's type.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.request.ForgottenPassword;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontEditText;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class ForgottenPassFragment extends BaseFragment {

    private View root;
    private View progressbarContainer;

    private ImageView btnClose;
    private ImageView ivCurrentPasswordBg;

    private FontEditText etEmail;
    private FontButton btnSend;

    private FontTextView tvForgottenPass;
    private FontTextView tvForgotPassText;

    /**
     * Holds the Call returned by makeRequest for the latest send; each new send replaces it.
     */
    private Call forgottenPassCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgotten_pass, container, false);

        root = view.findViewById(R.id.root);
        btnClose = view.findViewById(R.id.btnClose);
        tvForgottenPass = view.findViewById(R.id.tvForgottenPass);
        tvForgotPassText = view.findViewById(R.id.tvForgotPassText);
        // In this layout the email field has the id etCurrentPassword.
        etEmail = view.findViewById(R.id.etCurrentPassword);
        btnSend = view.findViewById(R.id.btnSend);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        ivCurrentPasswordBg = view.findViewById(R.id.ivCurrentPasswordBg);

        ivCurrentPasswordBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.complementary_2));

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForgottenPassRequest();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        loadTheme();
        return view;
    }

    private void sendForgottenPassRequest() {
        Util.hideKeyboard(getActivity().getWindow());
        // The checks run in order. An empty field shows email_empty without calling isValidEmail.
        // A non-empty field that fails isValidEmail shows wrong_email_format. Neither case shows
        // the spinner or sends a request.
        if (etEmail.getText().length() > 0) {
            if (Util.isValidEmail(etEmail.getText().toString())) {
                progressbarContainer.setVisibility(View.VISIBLE);
                forgottenPassCall = new ForgottenPassword(etEmail.getText().toString()).makeRequest((BaseActivity) getActivity());
            } else {
                Snackbar.make(root, R.string.wrong_email_format, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(root, R.string.email_empty, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Any response event finishes the activity without reading the response. The spinner is not
     * hidden here, since the screen closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ForgottenPassword.ResponseEvent event) {
        getActivity().finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(ForgottenPassword.FailedEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        // The messages are chosen by throwable type: UnknownHostException gets
        // cannot_connect_to_server, SocketTimeoutException gets its own message, and every other
        // throwable gets the generic something_went_wrong.
        if (event.getThrowable() instanceof UnknownHostException) {
            Snackbar.make(root, R.string.cannot_connect_to_server, Snackbar.LENGTH_SHORT).show();
        } else if (event.getThrowable() instanceof SocketTimeoutException) {
            Snackbar.make(root, R.string.cannot_connect_to_server_check_internet, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        Theme.load("ic_back.png", btnClose);
    }
}
