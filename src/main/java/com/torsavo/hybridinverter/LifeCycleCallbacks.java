/*
 * Watches every activity in the app so that one device stays connected only while some activity is
 * in the foreground. When any activity resumes, reconnect runs; it retries connect every 30000 ms
 * until the device reports connected. When an activity pauses, a check runs 500 ms later and drops
 * the connection unless another activity resumed in between or pause() was called. The single
 * instance is created by init from the Application, so getInstance and get return null before
 * that.
 */
package com.torsavo.hybridinverter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.torsavo.hybridinverter.module.Device;

public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Gives the next activity's onActivityResumed time to set isForeground again during a switch
     * between activities.
     */
    public static final long CHECK_DELAY = 500;

    private static LifeCycleCallbacks instance;
    private Handler handler = new Handler();
    private Device mCurrentConnectedDevice;

    /**
     * Posts itself again only after calling connect on a device that is still disconnected. The
     * chain stops once the device reports connected or is set to null.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("test",""+mCurrentConnectedDevice);
            if (mCurrentConnectedDevice != null) {
                if (!mCurrentConnectedDevice.isConnected()) {
                    mCurrentConnectedDevice.connect();
                    handler.postDelayed(reconnectRunnable,30000);
                }
            }
        }
    };

    /**
     * isForeground follows the last resume or pause callback. isPause is set by pause() and
     * resume(), and while it is true the delayed check does not disconnect.
     */
    private boolean isForeground = false;
    private boolean isPause = false;

    private LifeCycleCallbacks() {

    }

    public static LifeCycleCallbacks getInstance() {
        return instance;
    }

    public void setConnectedDevice(Device device) {
        mCurrentConnectedDevice = device;
    }

    /**
     * Removes any pending retry first, so at most one reconnectRunnable chain runs. Does nothing
     * when there is no device or the device is already connected.
     */
    public void reconnect() {
        handler.removeCallbacks(reconnectRunnable);
        if (mCurrentConnectedDevice != null) {
            if (!mCurrentConnectedDevice.isConnected()) {
                handler.post(reconnectRunnable);
            }
        }
    }

    /**
     * Only the first call creates and registers the instance; later calls are ignored.
     */
    public static void init(Application app) {
        if (instance == null) {
            instance = new LifeCycleCallbacks();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static LifeCycleCallbacks get() {
        return instance;
    }

    public void pause() {
        isPause = true;
    }

    public void resume() {
        isPause = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        isForeground = true;
        Log.d("test","onActivityResumed "+mCurrentConnectedDevice);
        if (mCurrentConnectedDevice != null) {
            Log.d("test","onActivityResumed connected "+mCurrentConnectedDevice.isConnected());
        }
        reconnect();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isForeground = false;

        // Disconnect only if no other activity of the app came to the foreground meanwhile
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: activity A pauses and activity B resumes within 500 ms, so isForeground
                // is true again and the device stays connected.
                if (!isForeground && !isPause) {
                    handler.removeCallbacks(reconnectRunnable);
                    if (mCurrentConnectedDevice != null) {
                        mCurrentConnectedDevice.disconnect();
                    }
                }
            }
        },CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
