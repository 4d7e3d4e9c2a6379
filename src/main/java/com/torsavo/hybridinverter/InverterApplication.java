/*
 * Sets up the app-wide activity lifecycle watcher and configures logging when the process starts.
 */
package com.torsavo.hybridinverter;

import android.app.Application;

import com.torsavo.hybridinverter.utillity.Logger;

public class InverterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LifeCycleCallbacks.init(this);
        Logger.configLogger(this);
    }
}
