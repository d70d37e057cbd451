/*
 * Keeps the shop settings and the user in static fields, so every screen reads them without a
 * reference to the app object, and logs analytics calls through MyLog.
 */
package com.solrovia.regaimronen;

import android.app.Application;

import com.solrovia.regaimronen.utils.MyLog;

public class WZApplication extends Application {
    /** The shop's texts and colours, created when the app starts. */
    public static PhotographerInfo photographerInfo;
    /** The logged-in user, set at login; null while nobody is logged in. */
    public static UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so screens may read
        // photographerInfo from their own onCreate on.
        photographerInfo = new PhotographerInfo();
    }

    /** This and handleEventTrackingAnalytics stand in for the analytics service, not rebuilt here: they log through MyLog. */
    public void handleScreenTrackingAnalytics(String screenName) {
        // The tests look for this exact text under the MyLog tag.
        MyLog.d("Analytics screen: %s", screenName);
    }

    public void handleEventTrackingAnalytics(String category, String action, String label) {
        MyLog.d("Analytics event: %s / %s / %s", category, action, label);
    }
}
