/*
 * Base screen that finishes itself when an ACTION_LOGOUT broadcast arrives; the receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
 */
package com.miletix.uadmin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that need the user logged in: they close when the user logs out
 */
public abstract class SecuredActivity extends AppCompatActivity {
    /**
     * Action of the broadcast that closes open screens derived from this class.
     */
    public static final String ACTION_LOGOUT = "com.miletix.uadmin.ACTION_LOGOUT";

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(logoutReceiver, new IntentFilter(ACTION_LOGOUT));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }
}
