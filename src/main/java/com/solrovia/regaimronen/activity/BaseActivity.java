/*
 * Base of the app's screens: it caches the application cast once in onCreate and gives empty
 * top-bar hooks that TopNavigationBar calls, so a subclass overrides only the side it acts on.
 */
package com.solrovia.regaimronen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrovia.regaimronen.WZApplication;

public class BaseActivity extends Activity {
    protected WZApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while the manifest names WZApplication as the application class;
        // otherwise it throws ClassCastException.
        application = (WZApplication) getApplication();
    }

    public Activity getActivity() {
        return this;
    }

    /** Ends this screen and starts the app over from its launch screen, where the manifest has one. */
    public void startOver() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // CLEAR_TOP drops the activities above the launch screen when that screen is already
            // in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // finish runs even without a launch intent, so this screen always closes.
        finish();
    }

    /** Called by the top bar's left image; a screen overrides it to act on it. */
    public void onTopLeftClick(View view) {
    }

    /** Called by the top bar's right image; a screen overrides it to act on it. */
    public void onTopRightClick(View view) {
    }
}
