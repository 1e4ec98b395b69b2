package me.brivira.sendeeapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.brivira.sendeeapp.CardReceiverManager;
import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.PushReceivedCard;
import me.brivira.sendeeapp.model.events.ReloadUIEvent;
import me.brivira.sendeeapp.network.RequestError;
import me.brivira.sendeeapp.util.KeyboardUtils;
import me.brivira.sendeeapp.widget.LongSnackBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every subclass stays registered on the default EventBus from onCreate to onDestroy. While
 * resumed it also receives the "card_received" broadcast, unless it turns that off.
 */
public class BaseActivity extends AppCompatActivity implements RequestError {

    /**
     * Read at every touch: when true, a touch outside the focused input hides the keyboard.
     */
    protected boolean hideKeyboardOnClick = true;

    /**
     * Read in onResume: when true, a card received by push opens its reply screen.
     */
    protected boolean receiveCardReceivedBroadcast = true;

    private boolean cardReceiverRegistered = false;

    private BroadcastReceiver cardReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushReceivedCard pushReceivedCard = (PushReceivedCard) intent.getSerializableExtra("card_received");
            if (pushReceivedCard != null) {
                startActivity(getCardReceivedIntent(BaseActivity.this, pushReceivedCard));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus refuses to register a class with no @Subscribe method; onReloadUI guarantees
        // that every subclass has one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (receiveCardReceivedBroadcast) {
            CardReceiverManager.registerReceiver(this, cardReceivedReceiver);
            cardReceiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        if (cardReceiverRegistered) {
            CardReceiverManager.unregisterReceiver(this, cardReceivedReceiver);
            cardReceiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * The reply screen for a card received by push: the card selector in flow 3, with the
     * sender's id, name and photo and the received card's id.
     */
    public static Intent getCardReceivedIntent(Context context, PushReceivedCard pushReceivedCard) {
        Intent intent = new Intent(context, CardSelectorActivity.class);
        intent.putExtra("send_type", CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION);
        intent.putExtra("card_id", pushReceivedCard.getReceivedCardId());
        intent.putExtra("user_id", pushReceivedCard.getUserId());
        intent.putExtra("first_name", pushReceivedCard.getFirstName());
        intent.putExtra("second_name", pushReceivedCard.getLastName());
        intent.putExtra("image", pushReceivedCard.getImg500());
        intent.putExtra("response", pushReceivedCard.isResponseCard());
        return intent;
    }

    /**
     * The touch is handled first, so a tap on another input moves the focus there and keeps the
     * keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (hideKeyboardOnClick && event.getAction() == MotionEvent.ACTION_UP) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                int[] location = new int[2];
                focused.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + focused.getWidth(), location[1] + focused.getHeight());
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    KeyboardUtils.hideKeyboard(focused);
                }
            }
        }
        return handled;
    }

    /**
     * Delivered on the main thread. loadTheme does nothing unless a subclass overrides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadUI(ReloadUIEvent event) {
        loadTheme();
    }

    public void loadTheme() {}

    /**
     * UnknownHostException gets the check-internet message, a timeout gets the server message, and
     * anything else gets the generic one.
     */
    protected void showErrorSnackBar(View view, Throwable t) {
        if (t instanceof UnknownHostException) {
            LongSnackBar.make(view,
                    R.string.cannot_connect_to_server_check_internet, Snackbar.LENGTH_LONG).show();
        } else if (t instanceof SocketTimeoutException) {
            LongSnackBar.make(view, R.string.cannot_connect_to_server, Snackbar.LENGTH_LONG).show();
        } else {
            LongSnackBar.make(view, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The server no longer accepts this version of the app.
     */
    @Override
    public void onApiVersionMismatch() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(R.string.update_required)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * The session is over: the stored user is forgotten and the login page opens in a new task.
     */
    @Override
    public void onTokenInvalid() {
        QPApp.getApp().setUser(null);
        PreferencesManager.getEditor(this).remove(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString()).commit();
        Intent intent = new Intent(this, AuthPagerActivity.class);
        intent.putExtra("mode", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
