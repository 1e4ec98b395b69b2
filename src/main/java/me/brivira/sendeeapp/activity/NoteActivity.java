package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.NoteFragment;

/**
 * Host of NoteFragment, which reads the "card_id" extra itself. Back saves the note through the
 * fragment.
 */
public class NoteActivity extends BaseActivity {

    private NoteFragment noteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onBackPressed() {
        // super is not called: the fragment finishes the activity once the note is saved.
        noteFragment.onBackPressed();
    }
}
