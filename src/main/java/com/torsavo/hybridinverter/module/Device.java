/*
 * Models one Bluetooth LE hybrid inverter: it connects over GATT, finds the inverter's
 * characteristics, decodes their packets into fields that the UI reads through getters, and
 * encodes user commands (power, AC-first, buzzer, timers, access code) as characteristic writes.
 * All GATT traffic goes through the synchronized updateData queue, which sends one request at a
 * time; the inner callback clears the in-flight flag on each read or write completion and pumps
 * the next request. Name, user code and icon path are stored in the app's private
 * SharedPreferences under keys built from the device's MAC address. Changes are announced through
 * dataChange() and, for power, timer and AC/DC updates, through broadcast intents.
 */
package com.torsavo.hybridinverter.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.torsavo.hybridinverter.utillity.Logger;
import com.torsavo.hybridinverterlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public class Device extends BaseModule {

    private final static boolean is_old_version = false;

    public static final String ACTION_FIRMWARE_UPDATE = "firmware_update";

    private final static String INVERTER_OUT_SERVICE = "1841";
    private final static String INVERTER_IN_SERVICE = "1842";

    private final static String DEVICE_INFO = "180A";
    private final static String DEVICE_INFO_SOFTWARE_REVISION = "2A26";

    private final static String C_INVERTER_OUTPUT_DATA_UUID = "2A51";
    private final static String C_INVERTER_ON_OFF_UUID = "2A52";
    private final static String C_INVERTER_TIMER_UUID = "2A53";
    private final static String C_INVERTER_TIME_SYNC_UUID = "2A54";
    private final static String C_INVERTER_RUN_TIME_UUID = "2A55";
    private final static String C_INVERTER_INPUT_DATA_UUID = "2A56";
    private final static String C_INVERTER_CODE_UUID = "2A57";
    private final static String C_INVERTER_BUZZER_UUID = "2A58";
    private final static String C_INVERTER_STATUS_UUID = "2A59";

    private boolean isACFirst = false;

    private boolean isError = false;

    private boolean isByPass = false;

    private boolean isAcCharging = false;

    private boolean isPvCharging = false;

    private boolean isBuzzerOn = false;

    /**
     * Access code as last read from the code characteristic; null until that read completes and
     * again after disconnect(), so checkDeviceCode() fails until then.
     */
    private String mDeviceCode;

    private BluetoothGattCharacteristic mDataOutputCharacteristic = null;
    private BluetoothGattCharacteristic mDataInputCharacteristic = null;
    private BluetoothGattCharacteristic mTimeSyncCharacteristic = null;
    private BluetoothGattCharacteristic mPowerCharacteristic = null;
    private BluetoothGattCharacteristic mTimerCharacteristic = null;
    private BluetoothGattCharacteristic mCodeCharacteristic = null;
    private BluetoothGattCharacteristic mBuzzerCharacteristic = null;
    private BluetoothGattCharacteristic mStatusCharacteristic = null;

    /**
     * Set when a power write completes and consumed by the next power read, which then broadcasts
     * a power-update intent; isAcDcChange works the same way for the status characteristic.
     */
    private boolean isPowerChange = false;
    private boolean isAcDcChange = false;

    /**
     * Kinds of inverter characteristic, picked by checkCharacteristic() from a fragment of the
     * characteristic UUID; UNKNOW is returned when no fragment matches.
     */
    private enum CharacteristicType {
        POWER,
        DATA_INPUT,
        DATA_OUTPUT,
        TIME_SYNC,
        TIMER,
        CODE,
        BUZZER,
        STATUS,
        VERSION,
        UNKNOW,
    }

    private BluetoothDevice mBLEDevice;
    private BluetoothGatt mBLEDeviceGatt;
    private boolean mInverterState;
    private float mInputVoltage;
    private float mOutputVoltage;
    private float mOutputCurrent;
    private float mOutputPower;
    private int mOutputPowerPercentage;
    private String mName;
    /**
     * Access code entered by the user and persisted per device; it starts as "0000" and must equal
     * mDeviceCode before switchOnOff() will write.
     */
    private String mCode;
    private float mOutputFrequency;
    private float mOutputPowerVA;
    private int mBatteryPercentage;

    /**
     * Charger fault codes as sent in the input data packet, each paired with the text shown for
     * it.
     */
    public enum ChargeStatus {
        NORMAL((byte) 0x00, "Normal"),
        HIGH_TEMPERATURE((byte) 0x01, "Temperature too High!!"),
        BATTERY_LOW((byte) 0x02, "Low Battery!!"),
        BATTERY_HIGH((byte) 0x03, "Battery Voltage too High!!"),
        SHORT_CIRCUIT((byte) 0x04, "Short circuit!!"),
        PV_HIGH_VOLTAGE((byte) 0x05, "PV High Voltage!!"),
        PV_LOW_VOLTAGE((byte) 0x06, "PV Low Voltage!!"),
        CHARGE_ERROR((byte) 0x10, ""),
        UNKNOWN((byte) 0xff, "Unknown Error!!");

        byte status;
        String text;

        ChargeStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        /**
         * The byte is sign-extended, so UNKNOWN (0xff) reports -1 here; a raw 255 therefore
         * matches no entry and still ends up as UNKNOWN through the fallback.
         */
        public int value() {
            return this.status;
        }

        public String text() {
            return this.text;
        }

        /**
         * Linear search over all constants; any code not listed, such as 0x07, returns UNKNOWN.
         */
        public static ChargeStatus checkChargeStatus(int status) {
            for (ChargeStatus type : ChargeStatus.values()) {
                if (type.value() == status) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    ;

    private ChargeStatus mChargeStatus;

    /**
     * Inverter output fault codes from the output data packet; the numbering differs from
     * ChargeStatus, for example 0x01 is low battery here but high temperature there.
     */
    public enum InverterOutputStatus {
        NORMAL((byte) 0x00, "Normal"),
        BATTERY_LOW((byte) 0x01, "Low Battery!!"),
        BATTERY_HIGH((byte) 0x02, "Battery Voltage too High!!"),
        HIGH_TEMPERATURE((byte) 0x03, "Temperature too High!!"),
        SHORT_CIRCUIT((byte) 0x04, "Short circuit!!"),
        OUTPUT_POWER_OVERLOAD((byte) 0x05, "Overload!!"),
        LOW_OUTPUT_VOLTAGE((byte) 0x06, "Low Output Voltage!!"),
        HIGH_OUTPUT_VOLTAGE((byte) 0x07, "High Output Voltage!!"),
        HIGH_AC_INPUT_VOLTAGE((byte) 0x08, "High AC Input Voltage!!"),
        LOW_AC_INPUT_VOLTAGE((byte) 0x09, "Low AC Input Voltage!!"),
        HIGH_AC_INPUT_FREQUENCY((byte) 0x0a, "High AC Input Frequency!!"),
        LOW_AC_INPUT_FREQUENCY((byte) 0x0b, "Low AC Input Frequency!!"),
        UNKNOWN((byte) 0xff, "Unknown Error!!");

        byte status;
        String text;

        InverterOutputStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return this.status;
        }

        public String text() {
            return this.text;
        }

        /**
         * Same lookup as checkChargeStatus: the first constant whose value equals the code, or
         * UNKNOWN when none does.
         */
        public static InverterOutputStatus checkInverterStatus(int status) {
            for (InverterOutputStatus type : InverterOutputStatus.values()) {
                if (type.value() == status) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    ;

    private InverterOutputStatus mInverterStatus;

    private float mAcChargeVoltage;
    private float mAcChargeFrequency;
    private float mAcChargeCurrent;
    private float mAcChargePower;
    private float mPvChargeCurrent;
    private float mPvChargeVoltage;
    private float mPvInputCurrent;
    /**
     * Always three timer slots; the constructor fills each with a disabled placeholder so
     * getTimers() never returns null entries.
     */
    private Timer[] mTimerList;
    private Bitmap mIcon;

    /**
     * Base constructor: defaults only, with nothing read from preferences and no request queue
     * created.
     */
    public Device(Context context, String uuid) {
        super(context, uuid);
        mName = context.getString(R.string.default_name);
        mIcon = null;
        mCode = "0000";
        mDeviceCode = null;
        mTimerList = new Timer[3];
        mChargeStatus = ChargeStatus.NORMAL;
        mInverterStatus = InverterOutputStatus.NORMAL;
        isPowerChange = false;
        isAcDcChange = false;
        for (int i = 0; i < 3; ++i) {
            mTimerList[i] = new Timer(new Date(), false, new Date(), false);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBLEDevice;
    }

    /**
     * Preference keys combine a prefix with the MAC address so several inverters keep separate
     * settings; without a BluetoothDevice the key is the empty string.
     */
    private String getNamePreference() {
        return (mBLEDevice != null) ? "name_" + mBLEDevice.getAddress() : "";
    }

    private String getCodePreference() {
        return (mBLEDevice != null) ? "code_" + mBLEDevice.getAddress() : "";
    }

    private String getIconPreference() {
        return (mBLEDevice != null) ? "icon_" + mBLEDevice.getAddress() : "";
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Builds a device with a random UUID as its id; like the base constructor it creates no
     * request queue.
     */
    public Device(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    /**
     * The only constructor that creates mQueue and loads saved name, code and icon, so any device
     * that talks GATT must be built here. The MAC address becomes the module id used by equals().
     */
    public Device(Context context, BluetoothDevice bleDevice) {
        this(context, bleDevice.getAddress());
        mBLEDevice = bleDevice;

        mQueue = new LinkedList<RequestQueue>();
        SharedPreferences settings = getPreferences();
        if (settings.contains(getNamePreference()))
            mName = settings.getString(getNamePreference(), mName);
        if (settings.contains(getCodePreference()))
            mCode = settings.getString(getCodePreference(), mCode);
        // The icon is stored as a file path written by setIcon(); the bitmap is decoded from that
        // file on each construction.
        if (settings.contains(getIconPreference())) {
            String path = settings.getString(getIconPreference(), "");
            if (path != "")
                mIcon = BitmapFactory.decodeFile(path);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public String toString() {
        return mBLEDevice.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        // Only other Device objects can be equal; the comparison itself is delegated to
        // BaseModule.
        if (o instanceof Device) {
            return super.equals(o);
        }
        return false;
    }

    /**
     * Asynchronous: the result arrives in the inner callback's onConnectionStateChange, which then
     * starts service discovery.
     */
    public void connect() {
        if (mBLEDevice != null) {
            mBLEDevice.connectGatt(mContext, false, new BluetoothGattCallback());
        }
    }

    /**
     * Clearing mDeviceCode first means commands gated by checkDeviceCode() are refused until the
     * code is read again after a reconnect.
     */
    public synchronized void disconnect() {
        mDeviceCode = null;
        try {
            if (mBLEDevice != null && mBLEDeviceGatt != null) {
                isConnected = false;
                mBLEDeviceGatt.disconnect();
                mBLEDeviceGatt.close();
            }
        } catch (NullPointerException e) {
            ;
        }
    }

    public boolean checkDeviceCode(String code) {
        Logger.d("test", "checkDeviceCode");
        return (mDeviceCode != null) ? mDeviceCode.equals(code) : false;
    }

    public String getDeviceCode() {
        return mDeviceCode;
    }

    /**
     * Toggles power by writing 0x02 when the inverter is on and 0x01 when it is off, but only if
     * the user code matches the code read from the device. Returns true once the write is queued,
     * not when the inverter confirms it.
     */
    public boolean switchOnOff() {
        boolean result = false;
        Logger.d("test", "switchOnOff");
        if (checkDeviceCode(mCode)) {
            Logger.d("test", "switchOnOff 1");
            if (mInverterState) {
                mPowerCharacteristic.setValue(0x02, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else {
                mPowerCharacteristic.setValue(0x01, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
            // Writes go to the head of the queue; the write callback then updates mInverterState
            // from the value just written.
            updateData(mPowerCharacteristic, true);
            result = true;
        }
        return result;
    }

    /**
     * Also called from the callbacks, so listeners learn about both connects and disconnects
     * through dataChange().
     */
    public void setConnected(boolean isConnect) {
        isConnected = isConnect;
        dataChange();
    }

    public boolean getPower() {
        return mInverterState;
    }

    public float getInputVoltage() {
        return mInputVoltage;
    }

    public float getOutputVoltage() {
        return mOutputVoltage;
    }

    public float getOutputCurrent() {
        return mOutputCurrent;
    }

    public float getOutputPower() {
        return mOutputPower;
    }

    /**
     * The key is empty when there is no BluetoothDevice, so the name is then saved under the empty
     * key.
     */
    public void setName(String name) {
        mName = name;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getNamePreference(), mName).apply();
        dataChange();
    }

    public void setCode(String code) {
        mCode = code;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getCodePreference(), mCode).apply();
        dataChange();
    }

    /**
     * Sets the device-side code and the user code to the same value, so checkDeviceCode(mCode)
     * passes at once, then sends the string to the inverter if the code characteristic has been
     * discovered.
     */
    public void setDeviceCode(String code) {
        Logger.d("test", "setDeviceCode " + mCodeCharacteristic);
        mDeviceCode = code;
        setCode(code);
        if (mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode() {
        return mCode;
    }

    public float getAcChargeVoltage() {
        return mAcChargeVoltage;
    }

    public float getAcChargeFrequency() {
        return mAcChargeFrequency;
    }

    public ChargeStatus getChargeStatus() {
        return mChargeStatus;
    }

    public float getAcChargeCurrent() {
        return mAcChargeCurrent;
    }

    public float getAcChargePower() {
        return mAcChargePower;
    }

    public float getPvChargeCurrent() {
        return mPvChargeCurrent;
    }

    public float getPvChargeVoltage() {
        return mPvChargeVoltage;
    }

    public float getPvInputCurrent() {
        return mPvInputCurrent;
    }

    public boolean isACFirst() {
        return isACFirst;
    }

    public boolean isByPass() {
        return isByPass;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isAcCharging() {
        return isAcCharging;
    }

    public boolean isPvCharging() {
        return isPvCharging;
    }

    /**
     * Same toggle encoding as power: 0x02 turns AC-first off, 0x01 turns it on.
     * mStatusCharacteristic must already be discovered; the new state is only learned from a later
     * status read.
     */
    public void switchAcFirst() {
        if (isACFirst) {
            mStatusCharacteristic.setValue(0x02, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mStatusCharacteristic.setValue(0x01, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mStatusCharacteristic, true);
    }

    public boolean isBuzzerOn() {
        return isBuzzerOn;
    }

    /**
     * Writes 0x02 to silence and 0x01 to enable; onCharacteristicWrite sets isBuzzerOn from the
     * byte written, so 0x01 gives true.
     */
    public void switchBuzzer() {
        if (isBuzzerOn) {
            mBuzzerCharacteristic.setValue(0x02, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mBuzzerCharacteristic.setValue(0x01, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mBuzzerCharacteristic, true);
    }

    public float getOutputFrequency() {
        return mOutputFrequency;
    }

    public float getOutputPowerVA() {
        return mOutputPowerVA;
    }

    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    /**
     * Encodes a 9-byte timer packet: index, on-enable, on hour and minute, off-enable, off hour
     * and minute, weekday bitmask, checksum. Index must be 0 to 2 and mTimerCharacteristic must be
     * discovered.
     */
    public void setTimer(int index, Timer timer) {
        Logger.d("test", "setTimer");
        mTimerList[index] = timer;
        byte[] values = new byte[9];
        values[0] = (byte) index; //timer index
        values[1] = (byte) ((timer.isOnEnable()) ? 1 : 0); //timer on enable
        Calendar time = Calendar.getInstance();
        time.setTime(timer.getOnTime());
        values[2] = (byte) time.get(Calendar.HOUR_OF_DAY); //start time hour
        values[3] = (byte) time.get(Calendar.MINUTE); //start time minute
        values[4] = (byte) ((timer.isOffEnable()) ? 1 : 0); //timer off enable
        time = Calendar.getInstance();
        time.setTime(timer.getOffTime());
        values[5] = (byte) time.get(Calendar.HOUR_OF_DAY); //end time hour
        values[6] = (byte) time.get(Calendar.MINUTE); //end time minute
        values[7] = 0; //day of week
        // Each repeat day ORs its own bit into byte 7, so the days combine without overlap as long
        // as Weekday values are distinct bits.
        for (Timer.Weekday day : mTimerList[index].getRepeat()) {
            values[7] = (byte) (values[7] | day.getValue());
        }

        // The checksum is the low byte of the sum of bytes 0 to 7. Adding signed bytes gives the
        // same low byte as adding unsigned ones. Example: index 1, on 1 at 08:30, off 1 at 17:00,
        // mask 0x05 gives 1+1+8+30+1+17+0+5 = 63, so byte 8 is 0x3F.
        int checksum = 0;
        for (int i = 0; i < 8; ++i)
            checksum += values[i];
        checksum = checksum & 0xff;
        values[8] = (byte) (checksum); //checksum

        mTimerCharacteristic.setValue(values);
        updateData(mTimerCharacteristic, true);
    }

    public Timer[] getTimers() {
        return mTimerList;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public InverterOutputStatus getStatus() {
        return mInverterStatus;
    }

    public int getOutputPowerPercentage(){
        return mOutputPowerPercentage;
    }

    /**
     * Scales the picture to fit inside 480 by 480 keeping its aspect ratio, then saves it as JPEG
     * and remembers the path. Example: 1920x1080 gives factors 0.444 and 0.25, the smaller wins,
     * result 480x270; a 240x120 image is enlarged to 480x240.
     */
    public void setIcon(Bitmap image) {
        mIcon = image;

        double scale_height = ((double) 480) / image.getHeight();
        double scale_width = ((double) 480) / image.getWidth();
        double scale_factor = Math.min(scale_height, scale_width);
        mIcon = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale_factor), (int) (image.getHeight() * scale_factor), false);
        File file;
        // With a connection the file is named after the MAC address, so a new icon replaces the
        // old file; otherwise each call writes a new file with a random name.
        if (mBLEDeviceGatt != null)
            file = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        else
            file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
            SharedPreferences settings = getPreferences();
            // The path is stored only after compress() succeeds; on an exception the in-memory
            // icon still changes but the preference keeps its old path.
            settings.edit().putString(getIconPreference(), file.getAbsolutePath()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dataChange();
    }

    /**
     * Receives GATT events on a binder thread; every read or write completion clears isRead and
     * pumps the queue, which is what makes the queue advance.
     */
    private class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.d("device", "device connected");
                // The callback's gatt is the only place mBLEDeviceGatt is set, so nothing can be
                // sent before the first connect.
                mBLEDeviceGatt = gatt;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // Resetting the in-flight flag lets the queue start again after a reconnect, even
                // if the previous request never got a callback.
                isRead = false;
                // Asks the stack to drop its cached service list so discovery sees the device's
                // current GATT table; the result is ignored.
                refreshDeviceCache(gatt);
                mBLEDeviceGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d("device", "device disconnected");
                gatt.close();
                mBLEDeviceGatt = null;
                // Locked on the Device because updateData() is synchronized on the same object and
                // iterates the queue.
                synchronized (Device.this) {
                    mQueue.clear();
                }
                isConnected = false;
                setConnected(false);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Logger.d("device", "device connecting");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.d("device", "onServicesDiscovered");
            // Marked connected before any characteristic is found, so isConnected() is true even
            // when no inverter service is present.
            isConnected = true;
            for (BluetoothGattService service : gatt.getServices()) {
              Log.d("test", "service "+ service.getUuid().toString());
                // Matches by substring on the upper-cased full UUID. The software revision
                // characteristic is queued for reading, but its read result has no handler and
                // only advances the queue.
                if (service.getUuid().toString().toUpperCase().contains(DEVICE_INFO)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                            updateData(characteristic, false);
                        }
                    }
                } else if (service.getUuid().toString().contains(INVERTER_IN_SERVICE)
                        || service.getUuid().toString().contains(INVERTER_OUT_SERVICE)) {
                    setConnected(true);
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Each recognized characteristic is stored for later writes; the switch
                        // has no VERSION or UNKNOW branch, so those are not kept.
                        switch (checkCharacteristic(characteristic)) {
                            case POWER:
                                mPowerCharacteristic = characteristic;
                                break;
                            case DATA_OUTPUT:
                                mDataOutputCharacteristic = characteristic;
                                break;
                            case DATA_INPUT:
                                mDataInputCharacteristic = characteristic;
                                break;
                            case CODE:
                                mCodeCharacteristic = characteristic;
                                break;
                            // On discovery the inverter clock is set from the phone's local time
                            // with a 5-byte packet: hour, minute, second, weekday, checksum.
                            case TIME_SYNC:
                                mTimeSyncCharacteristic = characteristic;
                                Calendar time = Calendar.getInstance();
                                byte[] values = new byte[5];
                                values[0] = (byte) time.get(Calendar.HOUR_OF_DAY); //time hour
                                values[1] = (byte) time.get(Calendar.MINUTE); //time minute
                                values[2] =  (byte) time.get(Calendar.SECOND); //time second
                                int day_of_week = time.get(Calendar.DAY_OF_WEEK); //day of week
                                // Calendar numbers Sunday as 1, but the inverter expects Monday as
                                // 1 through Sunday as 7, so each day is mapped explicitly.
                                switch (day_of_week) {
                                    case Calendar.MONDAY:
                                        values[3] = 1;
                                        break;
                                    case Calendar.TUESDAY:
                                        values[3] = 2;
                                        break;
                                    case Calendar.WEDNESDAY:
                                        values[3] = 3;
                                        break;
                                    case Calendar.THURSDAY:
                                        values[3] =  4;
                                        break;
                                    case Calendar.FRIDAY:
                                       values[3] =  5;
                                        break;
                                    case Calendar.SATURDAY:
                                        values[3] = 6;
                                        break;
                                    case Calendar.SUNDAY:
                                        values[3] = 7;
                                        break;
                                }
                                Logger.d("time sync", (int) values[0] + ":" + (int) values[1] + " : " + (int) values[2] + " " + (int) values[3]);
                                // The checksum keeps the low byte of the sum. Example: 14:30:15 on
                                // a Wednesday gives 14+30+15+3 = 62.
                                values[4] = (byte) ((values[0] + values[1] + values[2] + values[3]) & 0xffff); //checksum

                                mTimeSyncCharacteristic.setValue(values);
                                // The write goes to the head of the queue, ahead of reads already
                                // queued; the read added just below follows it.
                                updateData(mTimeSyncCharacteristic, true);
                                break;
                            case TIMER:
                                mTimerCharacteristic = characteristic;
                                break;
                            case BUZZER:
                                mBuzzerCharacteristic = characteristic;
                                break;
                            case STATUS:
                                mStatusCharacteristic = characteristic;
                                break;
                        }

                        // Every recognized characteristic, including the time sync and version
                        // ones, is read once so the fields hold device values right after
                        // connecting.
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                }
            }
        }

        private void updatePowerData(BluetoothGattCharacteristic characteristic) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); //inverter power state
            Logger.d("device", "power " + value);
            mInverterState = true;
            // Only 1 means on; any other byte, including 0x02 from switchOnOff(), means off.
            mInverterState = value == 1;
            dataChange();
        }

        /**
         * Expects exactly 20 bytes: byte 0 is not read, then nine big-endian 16-bit fields at
         * bytes 1 to 18, most in tenths. Example: bytes 3 and 4 of 0x08 0xFC give 2300, so AC
         * charge voltage is 230.0. Any other length leaves every field unchanged but still
         * notifies listeners.
         */
        private void updateInputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values.length == 20) {
                // The battery field is a plain integer percentage, not tenths.
                int value = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]); //inverter battery
                mBatteryPercentage = value;

                value = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]); //ac charge voltage
                mAcChargeVoltage = (float) value / 10.0f;

                value = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]); //ac charge frequency
                mAcChargeFrequency = (float) value / 10.0f;

                value = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]); //charge status
                // The raw code goes through the ChargeStatus lookup; codes not in the table become
                // UNKNOWN.
                mChargeStatus = ChargeStatus.checkChargeStatus(value);

                value = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]); //ac charge current
                mAcChargeCurrent = (float) value / 10.0f;

                value = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]); //ac charge power
                mAcChargePower = (float) value / 10.0f;

                value = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]); //pv charge current
                mPvChargeCurrent = (float) value / 10.0f;

                value = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]); //pv charge voltage
                mPvChargeVoltage = (float) value / 10.0f;

                value = unsignedbyte(values[17]) * 256 + unsignedbyte(values[18]); //pv input current
                mPvInputCurrent = (float) value / 10.0f;
            }

            Logger.d("test", "mBatteryPercentage "+ mBatteryPercentage) ;
            Logger.d("test", "mAcChargeVoltage "+ mAcChargeVoltage) ;
            Logger.d("test", "mAcChargeFrequency "+ mAcChargeFrequency) ;
            Logger.d("test", "mChargeStatus "+ mChargeStatus) ;
            Logger.d("test", "mAcChargeCurrent "+ mAcChargeCurrent) ;
            Logger.d("test", "mAcChargePower "+ mAcChargePower) ;
            Logger.d("test", "mPvChargeCurrent "+ mPvChargeCurrent) ;
            Logger.d("test", "mPvChargeVoltage "+ mPvChargeVoltage) ;
            Logger.d("test", "mPvInputCurrent "+ mPvInputCurrent) ;

            dataChange();
        }

        /**
         * Byte 0 selects one of two layouts, each needing at least 17 bytes. Both share status and
         * voltage, current and frequency at bytes 1 to 10. Layout 1 then has watts, load percent
         * and battery percent; layout 2 has VA, watts and load percent. An unknown selector or
         * short packet changes nothing but still calls dataChange(); an empty packet does neither.
         */
        private void updateOutputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Logger.d("test", "length "+ values.length) ;
            if (values.length != 0) {
                int value = 0;
                // first byte selects the layout of the rest of the packet
                float fvalue = unsignedbyte(values[0]);

                if (fvalue == 1 && values.length > 16) {
                    value = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]); //inverter status
                    mInverterStatus = InverterOutputStatus.checkInverterStatus(value);

                    value = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]); //inverter input voltage
                    mInputVoltage = (float) value / 10.0f;

                    value = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]); //inverter output voltage
                    mOutputVoltage = (float) value / 10.0f;

                    value = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]); //inverter output current
                    mOutputCurrent = (float) value / 10.0f;

                    value = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]); //inverter output frequency
                    mOutputFrequency = (float) value / 10.0f;

                    value = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]); //inverter output active power watt
                    Logger.d("test", "output power " + (float) value) ;
                    mOutputPower = (float) value / 10.0f;
                    Logger.d("test", "output power1 " + mOutputPower) ;

                    value = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]); //inverter output active power percentage
                    // Percentages are whole numbers: bytes 0x00 0x4B give 75.
                    mOutputPowerPercentage = value;

                    value = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]); //inverter battery capacity
                    mBatteryPercentage = value;
                } else if (fvalue == 2 && values.length > 16) {
                    value = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]); //inverter status
                    mInverterStatus = InverterOutputStatus.checkInverterStatus(value);

                    value = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]); //inverter input voltage
                    mInputVoltage = (float) value / 10.0f;

                    value = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]); //inverter output voltage
                    mOutputVoltage = (float) value / 10.0f;

                    value = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]); //inverter output current
                    mOutputCurrent = (float) value / 10.0f;

                    value = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]); //inverter output frequency
                    mOutputFrequency = (float) value / 10.0f;

                    value = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]); //inverter output apparent power VA
                    mOutputPowerVA = (float) value / 10.0f;

                    value = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]); //inverter output active power watt
                    mOutputPower = (float) value / 10.0f;

                    value = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]); //inverter output power percentage
                    mOutputPowerPercentage = value;
                }

                Logger.d("test", "mInverterStatus "+ mInverterStatus) ;
                Logger.d("test", "mInputVoltage "+ mInputVoltage) ;
                Logger.d("test", "mOutputVoltage "+ mOutputVoltage) ;
                Logger.d("test", "mOutputCurrent "+ mOutputCurrent) ;
                Logger.d("test", "mOutputFrequency "+ mOutputFrequency) ;
                Logger.d("test", "mOutputPower "+ mOutputPower) ;
                Logger.d("test", "mOutputPowerPercentage "+ mOutputPowerPercentage) ;
                dataChange();
            }
        }

        /**
         * Applies only to a 4-byte packet, otherwise all flags keep their previous values. Byte 0
         * is the AC-first flag, byte 2 AC charging and byte 3 PV charging.
         */
        private void updateStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values.length == 4) {
                isACFirst = values[0] == 1;
                isError = values[1] == 0;
                isByPass = values[1] == 1 ? false : true;
                isAcCharging = values[2] == 1;
                isPvCharging = values[3] == 1;
            }
        }

        /**
         * Routes each read result to its decoder, then clears the in-flight flag and sends the
         * next queued request; without the last two lines the queue would stop after one read.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                case POWER:
                    // The broadcast goes out before updatePowerData() runs, so receivers see it
                    // while mInverterState still holds the value set by the write callback.
                    if (isPowerChange) {
                        Intent intent = new Intent();
                        intent.setAction("com.torsavo.hybridinverter.receiver.powerupdate");
                        mContext.sendBroadcast(intent);
                        isPowerChange = false;
                    }
                    Logger.d("device", "read POWER");
                    updatePowerData(characteristic);
                    break;
                case DATA_OUTPUT:
                    Logger.d("device", "read DATA_OUTPUT");
                    updateOutputStatusData(characteristic);
                    break;
                case DATA_INPUT:
                    Logger.d("device", "read DATA_INPUT");
                    updateInputStatusData(characteristic);
                    break;
                case CODE:
                    String code = characteristic.getStringValue(0);
                    Logger.d("device", "read CODE");
                    // Only stored, not compared; checkDeviceCode() does the comparison when a
                    // command is issued.
                    mDeviceCode = code;
                    break;
                case TIMER:
                    // Decodes the timer characteristic's cached value rather than the passed
                    // characteristic; both refer to the same object after discovery.
                    readTimers();
                    break;
                case BUZZER:
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); //buzzer state
                    isBuzzerOn = value == 1;
                    break;
                case STATUS:
                    updateStatusData(characteristic);
                    // The AC/DC broadcast is sent after updateStatusData(), so receivers see the
                    // flags just read.
                    if (isAcDcChange) {
                        Intent intent = new Intent();
                        intent.setAction("com.torsavo.hybridinverter.receiver.acdcupdate");
                        mContext.sendBroadcast(intent);
                        isAcDcChange = false;
                    }
                    break;
            }

            isRead = false;
            updateData(null, false);
        }

        /**
         * Reads 6 bytes per timer: flags with bit 0x80 for on-enable and bit 0x40 for off-enable,
         * on hour, on minute, off hour, off minute, weekday mask. The count is capped by both the
         * packet and the list: 18 bytes give 3 timers, 12 bytes give 2 and the third keeps its old
         * value.
         */
        private void readTimers() {
            byte[] value = mTimerCharacteristic.getValue();
            for (int i = 0; i < value.length / 6 && i < mTimerList.length; ++i) {
                boolean power_on = ((value[i * 6] & 0x80) == 0x80) ? true : false;
                boolean power_off_set = ((value[i * 6] & 0x40) == 0x40) ? true : false;
                int time_on_hour = value[i * 6 + 1];
                int time_on_minute = value[i * 6 + 2];
                int time_off_hour = value[i * 6 + 3];
                int time_off_minute = value[i * 6 + 4];
                int week_day = value[i * 6 + 5];
                // Only hour and minute are set; date and seconds come from the current moment, so
                // the stored times carry today's date.
                Calendar timer_on_date = Calendar.getInstance();
                timer_on_date.set(Calendar.HOUR_OF_DAY, time_on_hour);
                timer_on_date.set(Calendar.MINUTE, time_on_minute);
                Calendar timer_off_date = Calendar.getInstance();
                timer_off_date.set(Calendar.HOUR_OF_DAY, time_off_hour);
                timer_off_date.set(Calendar.MINUTE, time_off_minute);

                mTimerList[i].setTimer(timer_on_date.getTime(), power_on, timer_off_date.getTime(), power_off_set, week_day);
            }
        }

        /**
         * Converts a signed Java byte to 0 to 255, so 0xFC reads as 252 and not -4 when building
         * 16-bit values.
         */
        private int unsignedbyte(byte value) {
            return ((int) value) & 0xff;
        }

        /**
         * The first matching fragment wins, so changing the order can change which type a UUID
         * gets when a UUID string contains more than one fragment.
         */
        private CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic) {
            return (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_ON_OFF_UUID)) ? CharacteristicType.POWER :
                    (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_TIME_SYNC_UUID)) ? CharacteristicType.TIME_SYNC :
                            (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_OUTPUT_DATA_UUID)) ? CharacteristicType.DATA_OUTPUT :
                                    (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_INPUT_DATA_UUID)) ? CharacteristicType.DATA_INPUT :
                                            (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_TIMER_UUID)) ? CharacteristicType.TIMER :
                                                    (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_CODE_UUID)) ? CharacteristicType.CODE :
                                                            (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) ? CharacteristicType.VERSION :
                                                                    (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_BUZZER_UUID)) ? CharacteristicType.BUZZER :
                                                                            (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_STATUS_UUID)) ? CharacteristicType.STATUS:
                                                                                    CharacteristicType.UNKNOW;
        }

        /**
         * On a write callback the characteristic holds the value just sent, so power and buzzer
         * state are taken from the command rather than read back from the device.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                case POWER:
                    // Flags the next power read to broadcast, which tells receivers the switch
                    // took effect.
                    isPowerChange = true;
                    updatePowerData(characteristic);
                    break;
                case DATA_OUTPUT:
                    updateOutputStatusData(characteristic);
                    break;
                case DATA_INPUT:
                    updateInputStatusData(characteristic);
                    break;
                case TIMER:
                    Intent intent = new Intent();
                    intent.setAction("com.torsavo.hybridinverter.receiver.timerupdate");
                    mContext.sendBroadcast(intent);
                    break;
                case BUZZER:
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); //buzzer state
                    isBuzzerOn = value == 1;
                    break;
                case STATUS:
                    // The AC-first change is only broadcast after the next status read, when
                    // isAcDcChange is consumed.
                    isAcDcChange = true;
                    break;
            }
            isRead = false;
            updateData(null, false);
        }
    }

    /**
     * Pending GATT requests; a write is at the head and reads are in arrival order. Created only
     * by the BluetoothDevice constructor.
     */
    private LinkedList<RequestQueue> mQueue;
    private boolean isConnected;
    /**
     * True while a read or write is outstanding; set by updateData() and cleared by the read and
     * write callbacks or a new connection.
     */
    private boolean isRead;

    /**
     * One pending request: the characteristic, the bytes to send if it is a write, and the
     * direction.
     */
    private class RequestQueue {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        RequestQueue(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    // writes jump to the head of the queue, reads are queued once per characteristic;
    // only one GATT request runs at a time until its callback clears isRead
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {
        // Passing null only tries to start the next request, which is how the callbacks and
        // updateStatus() with undiscovered characteristics use it.
        Logger.d("device", "==>updateData " + characteristic + " size " + mQueue.size() + " write "+isWrite);
        if (characteristic != null) {
            if (!isWrite) {
                boolean isContain = false;
                for (RequestQueue queue : mQueue) {
                    // Reads are de-duplicated by object identity, so repeated polls of the same
                    // characteristic queue only one read.
                    if (queue.characteristic == characteristic) {
                        isContain = true;
                        break;
                    }
                }

                if (!isContain) {
                    RequestQueue queue = new RequestQueue(characteristic, characteristic.getValue(), isWrite);
                    mQueue.add(queue);
                }
            } else {
                // The value is copied out now because the characteristic object is shared and
                // later setValue() calls would otherwise change a queued write.
                RequestQueue queue = new RequestQueue(characteristic, characteristic.getValue(), isWrite);
                mQueue.addFirst(queue);
            }
        }

        // Only one request may be outstanding, since Android GATT rejects a new operation while
        // one is pending.
        if (!isRead && mQueue.size() > 0) {
            isRead = true;
            RequestQueue queue = mQueue.get(0);
            characteristic = queue.characteristic;
            // Without a connection the head is removed without being sent, and isRead stays true
            // until a callback or a new connection clears it.
            if (mBLEDeviceGatt != null) {
                if (queue.isWrite) {
                    queue.characteristic.setValue(queue.data);
                    mBLEDeviceGatt.writeCharacteristic(characteristic);
                } else
                    mBLEDeviceGatt.readCharacteristic(characteristic);
            }
            mQueue.removeFirst();
            // Recursive call returns at once because isRead is now true; the next request starts
            // from the completion callback.
            updateData(null, false);
        }
    }

    /**
     * Calls the non-public refresh() on BluetoothGatt through reflection; any failure, such as the
     * method being absent, returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean isSuccess = false;
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
             isSuccess = (Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]);
               }
        } catch (Exception localException) {
        }
        return isSuccess;
    }

    /**
     * Queues reads of power, input data, output data and status; undiscovered characteristics are
     * null and add nothing, and a poll while reads are pending adds no duplicates.
     */
    public void updateStatus() {
        updateData(mPowerCharacteristic, false);
        updateData(mDataInputCharacteristic, false);
        updateData(mDataOutputCharacteristic, false);
        updateData(mStatusCharacteristic, false);
    }

}
