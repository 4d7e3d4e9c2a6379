/*
 * Shows live readings for the one device handed in through setDevice, spread over three pager
 * pages, and lets the overview page toggle power or AC/DC priority. While the activity is in the
 * foreground, updateRunnable asks the device for its status every 3000 ms. Each "datachange"
 * broadcast then hides the progress view and pushes the device into whichever page is on screen. A
 * power or AC/DC click sets a flag that holds back those page refreshes until the matching
 * "powerupdate" or "acdcupdate" broadcast clears it. setDevice must be called before the activity
 * resumes, because onResume reads the device's name without a null check.
 */
package com.torsavo.hybridinverter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torsavo.hybridinverter.module.Device;
import com.torsavo.hybridinverter.receiver.DataChangeReceiver;
import com.torsavo.hybridinverter.utillity.DialogFactory;
import com.torsavo.hybridinverter.view.DataFragment;
import com.torsavo.hybridinverter.view.InputFragment;
import com.torsavo.hybridinverter.view.OutputFragment;
import com.torsavo.hybridinverter.view.OverviewFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity implements View.OnClickListener,OverviewFragment.OnInverterClickListener {

    private DataFragment mInputFragment;
    private DataFragment mOutputFragment;
    private DataFragment mOverViewFragment;
    private BluetoothAdapter mBtAdapter;
    private View mProgressView;
    /**
     * Page currently on screen, looked up again from the pager on every "datachange" broadcast.
     */
    private DataFragment mCurrentFragment;
    private boolean isForeGround;
    /**
     * Set by onPowerClick and onAcDcClick. While either is true, "datachange" broadcasts leave the
     * progress view showing and do not refresh the page. Each is cleared by its matching broadcast
     * or by onResume.
     */
    private boolean isChangePower =false,isChangeStatus = false;
    /**
     * Set when the user declines to turn Bluetooth on, so the resume that follows doesn't ask again.
     */
    private boolean isBtRefused = false;
    private TabLayout tabLayout;

    /**
     * Static, so the caller can store the device before this activity exists; all instances share
     * it.
     */
    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    private static Device mSelectedDevice;
    private static final int REQUEST_ENABLE_BT = 5;
    private ViewPager viewPager;
    private Handler mHandler;
    private DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if ("com.torsavo.hybridinverter.receiver.datachange".equals(mIntent.getAction()) && mSelectedDevice != null) {
                if (!mSelectedDevice.isConnected()) {
                    // Device dropped: the progress view stays up and no page is refreshed until a
                    // broadcast reports it connected again.
                    mProgressView.setVisibility(View.VISIBLE);
                } else {
                    // getItem returns the fragment stored in the adapter's list, which
                    // instantiateItem keeps as the instance shown at each index.
                    mCurrentFragment=(DataFragment)((FragmentPagerAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
                    if (!isChangeStatus&&!isChangePower) {
                        mProgressView.setVisibility(View.GONE);
                        // The refresh goes only to the visible page; the other pages get the
                        // device on a later broadcast once the user swipes to them.
                        mCurrentFragment.onDeviceUpdate(mSelectedDevice);
                    }

                }
            }else if ("com.torsavo.hybridinverter.receiver.powerupdate".equals(mIntent.getAction())) {
                isChangePower=false;
            }else if ("com.torsavo.hybridinverter.receiver.acdcupdate".equals(mIntent.getAction())) {
                isChangeStatus=false;
            }
        }
    };
    /**
     * Reschedules itself only while isForeGround is true. onPause clears the flag and removes the
     * pending post, so the polling loop stops until onResume starts a new one.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isForeGround) {
                mSelectedDevice.updateStatus();
                mHandler.postDelayed(updateRunnable, 3000);
            }
        }
    };

    public void onPermissionsGranted() {
        onBluetoothEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // If the user declines, the pager is never built and the tabs stay empty.
                if (resultCode == RESULT_OK) {
                    onBluetoothEnabled();
                } else {
                    isBtRefused = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_info_activity);
        mProgressView = findViewById(R.id.progress);
        // Stays false until onResume, so updateRunnable cannot poll before the activity is
        // visible.
        isForeGround = false;
        mHandler = new Handler();
        mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
    }

    /**
     * Must run after setupWithViewPager, because the tabs only exist once the pager has its three
     * pages; before that, getTabAt returns null.
     */
    private void createTabIcons(){
        tabLayout.getTabAt(0).setIcon(R.drawable.image_overview);
        tabLayout.getTabAt(0).setText("Overview");
        tabLayout.getTabAt(1).setIcon(R.drawable.image_input);
        tabLayout.getTabAt(1).setText("Input");
        tabLayout.getTabAt(2).setIcon(R.drawable.image_output);
        tabLayout.getTabAt(2).setText("Output");
    }

    /**
     * Each call builds a fresh adapter and three new fragments, all bound to the same static
     * device. After the first call the pager finds the fragments it already shows and keeps them,
     * and the adapter lists those in place of the new ones. The pages go in the order 0 Overview,
     * 1 Input, 2 Output, which is the order createTabIcons indexes.
     */
    private void createViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mOverViewFragment = new OverviewFragment();
        mOverViewFragment.setDevice(mSelectedDevice);
        ((OverviewFragment)mOverViewFragment).setOnInverterClickListener(this);
        adapter.addFrag(mOverViewFragment, "Overview");
        mInputFragment = new InputFragment();
        mInputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(mInputFragment, "Input");
        mOutputFragment = new OutputFragment();
        mOutputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(mOutputFragment, "Output");
        viewPager.setAdapter(adapter);
    }

    // Returns true when Bluetooth is unavailable or switched off
    private boolean isBluetoothEnabled() {
        return mBtAdapter == null || !mBtAdapter.isEnabled();
    }

    /**
     * When Bluetooth is off, the system is asked to enable it and the pager is built later in
     * onActivityResult; otherwise it is built at once.
     */
    private void checkEnableBt() {
        if (isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            onBluetoothEnabled();
        }
    }

    private void onBluetoothEnabled() {
        createViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        createTabIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume but the one right after the user declined to turn Bluetooth on, so
        // the pager and its adapter are rebuilt each time Bluetooth is already on; the pages
        // already shown stay.
        if (!isBtRefused) {
            checkEnableBt();
        }
        isBtRefused = false;
        isForeGround = true;
        // Resets the flags so a toggle whose confirming broadcast arrived while paused cannot
        // block refreshes forever.
        isChangePower =false;
        isChangeStatus = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torsavo.hybridinverter.receiver.datachange");
        filter.addAction("com.torsavo.hybridinverter.receiver.powerupdate");
        filter.addAction("com.torsavo.hybridinverter.receiver.acdcupdate");
        registerReceiver(mBroadcast, filter);
        // The first status request goes out 3000 ms after resume, and each later one 3000 ms after
        // the previous.
        mHandler.postDelayed(updateRunnable, 3000);

        TextView textView = (TextView) findViewById(R.id.device_name);
        textView.setText(mSelectedDevice.getName());
    }

    @Override
    public void onPause() {
        // Cleared before the callback is removed, so an updateRunnable already running does not
        // post itself again.
        isForeGround = false;
        unregisterReceiver(mBroadcast);
        mHandler.removeCallbacks(updateRunnable);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (mSelectedDevice != null) {
                    // Leaving through the back button also drops the device connection.
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
            case R.id.edit_btn:
                // When confirmed, the dialog renames the device and then rewrites the title from
                // the device, so the title shows whatever name the device kept.
                DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String value) {
                        mSelectedDevice.setName(value);
                        TextView textView = (TextView) findViewById(R.id.device_name);
                        textView.setText(mSelectedDevice.getName());
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPowerClick() {
        // The progress view stays up until "powerupdate" clears the flag and a later "datachange"
        // hides it.
        isChangePower = true;
        mProgressView.setVisibility(View.VISIBLE);
        if (!mSelectedDevice.switchOnOff()) {
            // The code stored for this device is not the inverter's: asks for it, then tries again.
            isChangePower = false;
            mProgressView.setVisibility(View.GONE);
            DialogFactory.showCodeEditDialog(this, new DialogFactory.OnConfirmCallback() {
                @Override
                public void onConfirm(String value) {
                    mSelectedDevice.setCode(value);
                    onPowerClick();
                }
            });
        }
    }

    @Override
    public void onAcDcClick() {
        isChangeStatus = true;
        mProgressView.setVisibility(View.VISIBLE);
        mSelectedDevice.switchAcFirst();
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addFrag must be
     * called in page order, before the adapter is set on the pager. A page that the fragment
     * manager already holds replaces the listed fragment, so getItem returns the page on screen.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button behaves like the back button. The method always returns
            // true, so other menu items are consumed and do nothing.
            case android.R.id.home:
                if (mSelectedDevice != null) {
                    mSelectedDevice.disconnect();
                }
                finish();
                break;

            default:
                break;
        }
        return true;
    }
}
