/*
 * Common base for the app's fragments, which may also be shown as dialogs. Each instance is on the
 * default EventBus from onCreate to onDestroy, so a ReloadUIEvent reaches it on the main thread
 * and calls the empty loadTheme hook. It also offers a way back to MainActivity and snackbars that
 * turn network failures into messages.
 */
package me.brivira.sendeeapp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.model.events.ReloadUIEvent;
import me.brivira.sendeeapp.widget.LongSnackBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a class with no @Subscribe method. onReloadUI below gives every
        // subclass one, so registration does not fail for lack of subscribers.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the bus keeps the fragment and sends
        // it events after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before any content is set. The dialog from super has none yet,
        // so removing the title bar works here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadUI(ReloadUIEvent event) {
        loadTheme();
    }

    public void loadTheme() {}

    public final void backToMain() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it and
        // brings that instance forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A host that cannot be resolved gets the check-internet text, a timeout gets the connection
     * text, and anything else gets the generic one. instanceof also matches subclasses of these
     * exceptions.
     */
    protected final void showErrorSnackBar(View view, Throwable t) {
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
     * Same mapping, but the snackbar stays until OK is tapped, and OK finishes the host activity.
     */
    protected final void showErrorSnackBarWithBtn(View view, Throwable t) {
        if (t instanceof UnknownHostException) {
            LongSnackBar.make(view,
                    R.string.cannot_connect_to_server_check_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    })
                    .show();
        } else if (t instanceof SocketTimeoutException) {
            LongSnackBar.make(view, R.string.cannot_connect_to_server, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    })
                    .show();
        } else {
            LongSnackBar.make(view, R.string.something_went_wrong, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    })
                    .show();
        }
    }
}
