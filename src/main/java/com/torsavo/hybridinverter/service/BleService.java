/*
 * Finds devices with a Bluetooth LE scan. Each scan runs for SCAN_PERIOD ms and then reports
 * onDiscoverFinish; a device is reported once through onDeviceDiscover until stopDiscover, even
 * when the caller starts the scan again after each finish.
 */
package com.torsavo.hybridinverter.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.torsavo.hybridinverter.module.Device;

import java.util.HashSet;
import java.util.Set;

public class BleService extends DeviceDiscoverService {

    private static final long SCAN_PERIOD = 10000;

    private Handler mHandler = new Handler();
    private BluetoothLeScanner mScanner;
    /**
     * Addresses reported since the last stopDiscover.
     */
    private Set<String> mFoundAddresses = new HashSet<>();

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mFoundAddresses.add(result.getDevice().getAddress())) {
                mDiscoverCallback.onDeviceDiscover(new Device(mContext, result.getDevice()));
            }
        }
    };

    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            mDiscoverCallback.onDiscoverFinish();
        }
    };

    public BleService(Context context) {
        mContext = context;
    }

    /**
     * Does nothing while a scan runs, or while Bluetooth is off (there is no scanner then).
     */
    @Override
    public void startDiscover(DiscoverCallback callback) {
        mDiscoverCallback = callback;
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (isDiscover || !adapter.isEnabled()) {
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        isDiscover = true;
        mScanner.startScan(mScanCallback);
        mHandler.postDelayed(mFinishRunnable, SCAN_PERIOD);
    }

    @Override
    public void stopDiscover() {
        mHandler.removeCallbacks(mFinishRunnable);
        stopScan();
        mFoundAddresses.clear();
    }

    private void stopScan() {
        if (isDiscover) {
            isDiscover = false;
            mScanner.stopScan(mScanCallback);
        }
    }

    @Override
    public void connectToDevice(Device device) {
        device.connect();
    }

    @Override
    public void disconnectDevice(Device device) {
        device.disconnect();
    }
}
