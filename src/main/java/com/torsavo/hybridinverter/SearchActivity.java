/*
 * Lists devices found by the discovery service and connects to the one the user taps. Each resume
 * clears the list, drops any earlier device and starts discovery. Discovery is restarted every
 * time it finishes, so scanning runs for as long as the activity is resumed. After a tap, the
 * activity waits for a "datachange" broadcast showing the device connected, hands the device to
 * DeviceInfoActivity and opens it. Meanwhile retryRunnable reconnects every 10000 ms. A pause gives
 * up a connection still pending.
 */
package com.torsavo.hybridinverter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torsavo.hybridinverter.module.Device;
import com.torsavo.hybridinverter.receiver.DataChangeReceiver;
import com.torsavo.hybridinverter.service.DeviceDiscoverService;
import com.torsavo.hybridinverter.view.DeviceTableLayout;

public class SearchActivity extends Activity implements DeviceTableLayout.OnDeviceSelectListener, DeviceDiscoverService.DiscoverCallback {
    private BluetoothAdapter mBtAdapter;
    private static final int REQUEST_ENABLE_BT = 5;
    private DeviceTableLayout tableLayout;
    private View mProgress;
    private DeviceDiscoverService mDeviceDiscoverService;
    private Device mSelectedDevice;
    private int retry_count = 0;
    private Handler mHandler;
    /**
     * Guards against opening DeviceInfoActivity more than once for the same connection; reset on
     * every resume.
     */
    private boolean isConnected = false;
    /**
     * True from a tap until the connection is confirmed or given up, while mBroadcast is registered.
     */
    private boolean isConnecting = false;
    /**
     * Set when the user declines to turn Bluetooth on, so the resume that follows doesn't ask again.
     */
    private boolean isBtRefused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        tableLayout = (DeviceTableLayout) findViewById(R.id.device_list);
        mProgress = findViewById(R.id.progress);
        tableLayout.setOnDeviceSelectListener(this);
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tableLayout.removeAll();
        mProgress.setVisibility(View.GONE);
        isConnected = false;
        BluetoothManager mBluetoothManager = null;
        BluetoothAdapter mBluetoothAdapter;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Only asks the system to turn Bluetooth on, but not on the resume right after the user
        // declined; discovery below starts whatever the user answers.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled() && !isBtRefused) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        isBtRefused = false;
        mProgress.setVisibility(View.GONE);
        // Clears the device held by LifeCycleCallbacks so its reconnect logic has nothing to act
        // on while the user is searching.
        LifeCycleCallbacks.get().setConnectedDevice(null);
        if (mSelectedDevice != null) {
            // Disconnects the device chosen before, for example when returning here from
            // DeviceInfoActivity.
            mSelectedDevice.disconnect();
            mSelectedDevice = null;
        }
        mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);
        mDeviceDiscoverService.startDiscover(this);
    }

    @Override
    public void onPause() {
        // The null check covers a pause that happens before onResume has fetched the service.
        if (mDeviceDiscoverService != null) {
            mDeviceDiscoverService.stopDiscover();
        }
        // A connection still pending is given up, as onResume drops the device anyway.
        mHandler.removeCallbacks(retryRunnable);
        if (isConnecting) {
            isConnecting = false;
            unregisterReceiver(mBroadcast);
        }
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK, discovery is started again through onBluetoothEnabled.
                    onBluetoothEnabled();
                } else {
                    isBtRefused = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Returns true when Bluetooth is unavailable or switched off
    private boolean isBluetoothEnabled() {
        return mBtAdapter == null || !mBtAdapter.isEnabled();
    }

    private void checkEnableBt() {

        if (isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            onBluetoothEnabled();
        }
    }

    private void onBluetoothEnabled() {
        mDeviceDiscoverService.startDiscover(this);
    }

    @Override
    public void onDeviceSelected(Device device) {
        mProgress.setVisibility(View.VISIBLE);
        mSelectedDevice = device;
        // Starts the connection and a 10000 ms timeout, with three retries anew. The receiver is
        // registered on each selection and unregistered once the connection is confirmed or given up.
        retry_count = 0;
        device.connect();
        mHandler.postDelayed(retryRunnable, 10000);
        isConnecting = true;
        registerReceiver(mBroadcast, new IntentFilter("com.torsavo.hybridinverter.receiver.datachange"));
    }

    @Override
    public void onDeviceDiscover(Device device) {
        Log.d("test", "found");
        tableLayout.addDevice(device);
    }

    @Override
    public void onDeviceDisconnect(Device device) {

    }

    @Override
    public void onDiscoverFinish() {
        // Restarting on finish is what keeps the scan continuous until onPause stops it.
        mDeviceDiscoverService.startDiscover(this);
    }

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if ("com.torsavo.hybridinverter.receiver.datachange".equals(mIntent.getAction()) && mSelectedDevice != null) {
                if (mSelectedDevice.isConnected()) {
                    Log.d("test", "mBroadcast");
                    // Several "datachange" broadcasts can arrive before unregisterReceiver takes
                    // effect, so this flag makes sure only the first one opens DeviceInfoActivity.
                    if (!isConnected) {
                        // Cancels the pending retry so a connected device is not disconnected by
                        // the timeout.
                        mHandler.removeCallbacks(retryRunnable);
                        mProgress.setVisibility(View.GONE);
                        // Must come before startActivity, because DeviceInfoActivity reads the
                        // static device in onResume.
                        DeviceInfoActivity.setDevice(mSelectedDevice);
                        LifeCycleCallbacks.get().setConnectedDevice(mSelectedDevice);
                        Intent intent = new Intent(SearchActivity.this, DeviceInfoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        isConnected = true;
                        isConnecting = false;
                        unregisterReceiver(mBroadcast);
                    }
                }
            }
        }
    };

    /**
     * Each run reconnects, counting attempts in retry_count. Starting from 0 after a tap, runs at
     * 10 s, 20 s and 30 s raise it to 3 with a reconnect each time. The run at 40 s hides the
     * progress view, shows "Connect fail." and stops listening, without rescheduling.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (retry_count < 3) {
                mSelectedDevice.disconnect();
                retry_count++;
                mSelectedDevice.connect();
                mHandler.postDelayed(retryRunnable, 10000);
            } else {
                mProgress.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, "Connect fail.", Toast.LENGTH_LONG).show();
                isConnecting = false;
                unregisterReceiver(mBroadcast);
            }
        }
    };
}
