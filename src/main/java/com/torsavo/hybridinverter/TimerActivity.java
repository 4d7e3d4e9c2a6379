/*
 * Edits the device's three timers and writes back only the ones that changed. Save sends one
 * setTimer per changed timer and counts them in update_count. Each "timerupdate" broadcast counts
 * one down, and at zero the progress view is hidden and the activity closes. If nothing changed,
 * save closes at once. setDevice must be called before the activity resumes.
 */
package com.torsavo.hybridinverter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.torsavo.hybridinverter.module.Device;
import com.torsavo.hybridinverter.receiver.DataChangeReceiver;
import com.torsavo.hybridinverter.view.TimerSettingView;

public class TimerActivity extends Activity implements View.OnClickListener {

    /**
     * Static and shared by all instances, so it has to be stored before the activity resumes.
     */
    private static Device mSelectedDevice;
    private TimerSettingView[] mTimers;
    private View mProgressView;
    private DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if ("com.torsavo.hybridinverter.receiver.timerupdate".equals(mIntent.getAction()) && mSelectedDevice != null) {
                // Example: two timers changed gives update_count 2; the first broadcast brings it
                // to 1, and the second to 0, which closes the activity.
                update_count--;
                if (update_count == 0) {
                    mProgressView.setVisibility(View.GONE);
                    finish();
                }
            }
        }
    };
    private int update_count;

    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_activity);
        // Index i of this array pairs with timer slot i on the device, so getTimers() must hold at
        // least three entries.
        mTimers = new TimerSettingView[3];
        mTimers[0] = (TimerSettingView) findViewById(R.id.timer1);
        mTimers[1] = (TimerSettingView) findViewById(R.id.timer2);
        mTimers[2] = (TimerSettingView) findViewById(R.id.timer3);
        mProgressView = findViewById(R.id.progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < mTimers.length; i++) {
            // Reloads every view from the device's timers on each resume.
            mTimers[i].setTimer(mSelectedDevice.getTimers()[i]);
        }
        // Registered only while resumed, so "timerupdate" broadcasts that arrive while paused are
        // not counted.
        registerReceiver(mBroadcast, new IntentFilter("com.torsavo.hybridinverter.receiver.timerupdate"));

    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.save_btn:
                for (int i=0;i<mTimers.length;i++) {
                    if (mTimers[i].isChanged()) {
                        // Sends the change at once and counts one expected confirmation per timer
                        // written.
                        mSelectedDevice.setTimer(i, mTimers[i].getTimer());
                        update_count++;
                    }
                }

                if (update_count == 0) {
                    finish();
                } else {
                    mProgressView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }
}
