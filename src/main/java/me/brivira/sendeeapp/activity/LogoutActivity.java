package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.os.Bundle;

import me.brivira.sendeeapp.PreferencesManager;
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

        new Logout(QPApp.getApp().getUser_2().getSessionToken()).makeRequest(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(Logout.ResponseEvent event) {
        logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(Logout.FailedEvent event) {
        logout();
    }

    private void logout() {
        QPApp.getApp().setUser(null);
        PreferencesManager.getEditor(this).remove(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString()).commit();

        Intent intent = new Intent(this, AuthPagerActivity.class);
        intent.putExtra("mode", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
