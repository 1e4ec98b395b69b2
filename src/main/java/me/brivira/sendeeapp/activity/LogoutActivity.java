package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.network.request.Logout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sends Logout, then forgets the current user and opens the log-in page in a new task. A failed
 * request logs out locally all the same.
 */
public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        new Logout(QPApp.getApp().getCurrentUser().getSessionToken()).makeRequest(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(Logout.ResponseEvent event) {
        logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(Logout.FailedEvent event) {
        logout();
    }

    /**
     * The session is over either way: the same as a token the server refuses.
     */
    private void logout() {
        onTokenInvalid();
        finish();
    }
}
