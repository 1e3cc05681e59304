/*
 * Application subclass that publishes itself through a static field set in onCreate, so
 * getInstance returns null until the platform has created the application. getAppVersion reads its
 * own package's versionName and rethrows the lookup failure unchecked.
 */
package com.miletix.uadmin;

import android.app.Application;
import android.content.pm.PackageManager;

public class App extends Application {
    private static App instance = null;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("wtf?", e);
        }
    }
}
