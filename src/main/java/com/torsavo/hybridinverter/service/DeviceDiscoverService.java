/*
 * Lazily created singleton entry point for device discovery. getDiscoverService refreshes the
 * shared application Context on every call, builds a BleService only while mInstance is null, and
 * returns that same instance afterwards. Subclasses implement scanning and connection, and they
 * report found devices, disconnects and the end of a scan through DiscoverCallback.
 */
package com.torsavo.hybridinverter.service;

import android.content.Context;

import com.torsavo.hybridinverter.module.Device;

public abstract class DeviceDiscoverService {

    private static final String TAG = DeviceDiscoverService.class.getSimpleName();
    public static DeviceDiscoverService mInstance;

    static Context mContext;

    public static DeviceDiscoverService getDiscoverService(Context context) {
        mContext = context.getApplicationContext();
        if (mInstance == null) {
            mInstance = new BleService(mContext);
        }
        return mInstance;
    }

    boolean isDiscover = false;
    DiscoverCallback mDiscoverCallback;

    public interface DiscoverCallback {
        void onDeviceDiscover(Device device);

        void onDeviceDisconnect(Device device);

        void onDiscoverFinish();
    }

    public abstract void startDiscover(DiscoverCallback callback);

    public abstract void stopDiscover();

    public abstract void connectToDevice(Device device);

    public abstract void disconnectDevice(Device device);


}
