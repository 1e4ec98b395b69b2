/*
 * Shows the activity_forgotten_pass layout and sets the inherited receiveCardReceivedBroadcast
 * flag to false.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;

public class ForgottenPassActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_pass);

        receiveCardReceivedBroadcast = false;
    }
}
