package me.brivira.sendeeapp.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's pop-up dialogs. A subclass builds its dialog in onCreateDialog.
 */
public abstract class Popup extends DialogFragment {
}
