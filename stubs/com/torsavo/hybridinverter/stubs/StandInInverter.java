/*
 * Stand-in for the hybrid inverter, a Bluetooth LE device that can't be had here. Not the real
 * device: a plain stand-in on Robolectric's Bluetooth shadows, compiled with the tests only.
 * It advertises under a Bluetooth address (Bluetooth must be on); when the app connects it serves
 * the services 1841 and 1842 with the characteristics that module/Device looks for, holds their
 * values in the layouts that Device's parsers read, and answers each GATT request after the call
 * has returned, on the main looper, as a real stack does (a closed connection gets no answers).
 * Writes change what it holds as the inverter would: on/off 1 or 2 switches its power, status 1 or
 * 2 sets AC or DC first, a timer write goes into that timer's 6 bytes when its checksum holds, and
 * any other write is kept as written. A characteristic set to null is not served.
 */
package com.torsavo.hybridinverter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInInverter {
    public static final String OUTPUT_DATA = "2A51", ON_OFF = "2A52", TIMER = "2A53", TIME_SYNC = "2A54",
            INPUT_DATA = "2A56", CODE = "2A57", BUZZER = "2A58", STATUS = "2A59";
    private static final String[] OUT_SERVICE = {"1841", OUTPUT_DATA, ON_OFF, TIMER, TIME_SYNC, CODE, BUZZER, STATUS};
    private static final String[] IN_SERVICE = {"1842", INPUT_DATA};

    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<String, List<byte[]>> writes = new HashMap<>();
    private boolean answering = true;

    public StandInInverter(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        values.put(OUTPUT_DATA, output(0, 0, 0, 0, 0, 0, 0, 0));
        values.put(INPUT_DATA, input(0, 0, 0, 0, 0, 0, 0, 0, 0));
        values.put(ON_OFF, new byte[]{1});
        values.put(STATUS, new byte[]{1, 1, 0, 0});
        values.put(TIMER, new byte[18]);
        values.put(TIME_SYNC, new byte[5]);
        values.put(CODE, "1234".getBytes());
        values.put(BUZZER, new byte[]{2});
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** While false, connections and requests get no answer. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public byte[] get(String characteristic) {
        return values.get(characteristic).clone();
    }

    public void set(String characteristic, byte[] value) {
        values.put(characteristic, value == null ? null : value.clone());
    }

    /** What the app wrote to a characteristic, oldest first. */
    public List<byte[]> writes(String characteristic) {
        return writes.getOrDefault(characteristic, new ArrayList<>());
    }

    /** Output packet of type 1: voltages, current, frequency and power in tenths. */
    public static byte[] output(int status, double inputVoltage, double outputVoltage, double outputCurrent,
                                double frequency, double power, int powerPercentage, int battery) {
        return ByteBuffer.allocate(17).put((byte) 1).putShort((short) status).putShort(tenths(inputVoltage))
                .putShort(tenths(outputVoltage)).putShort(tenths(outputCurrent)).putShort(tenths(frequency))
                .putShort(tenths(power)).putShort((short) powerPercentage).putShort((short) battery).array();
    }

    /** Input packet, 20 bytes: voltages, frequency, currents and power in tenths. */
    public static byte[] input(int battery, double acVoltage, double acFrequency, int chargeStatus, double acCurrent,
                               double acPower, double pvCurrent, double pvVoltage, double pvInputCurrent) {
        return ByteBuffer.allocate(20).put((byte) 0).putShort((short) battery).putShort(tenths(acVoltage))
                .putShort(tenths(acFrequency)).putShort((short) chargeStatus).putShort(tenths(acCurrent))
                .putShort(tenths(acPower)).putShort(tenths(pvCurrent)).putShort(tenths(pvVoltage))
                .putShort(tenths(pvInputCurrent)).array();
    }

    private static short tenths(double value) {
        return (short) Math.round(value * 10);
    }

    /** Timer i's 6 bytes: enable flags (on 0x80, off 0x40), on hour, minute, off hour, minute, weekdays. */
    public void setTimer(int index, boolean onEnable, int onHour, int onMinute, boolean offEnable, int offHour,
                         int offMinute, int weekdays) {
        byte[] timers = values.get(TIMER);
        byte[] timer = {(byte) ((onEnable ? 0x80 : 0) | (offEnable ? 0x40 : 0)), (byte) onHour, (byte) onMinute,
                (byte) offHour, (byte) offMinute, (byte) weekdays};
        System.arraycopy(timer, 0, timers, index * 6, 6);
    }

    private void receive(String characteristic, byte[] value) {
        writes.computeIfAbsent(characteristic, k -> new ArrayList<>()).add(value);
        switch (characteristic) {
            case ON_OFF:
            case STATUS:
                if (value[0] == 1 || value[0] == 2) {
                    values.get(characteristic)[0] = value[0];
                }
                break;
            case TIMER:
                int checksum = 0;
                for (int i = 0; i < 8; i++) {
                    checksum += value[i];
                }
                if (value.length == 9 && (checksum & 0xff) == (value[8] & 0xff)) {
                    setTimer(value[0], value[1] == 1, value[2], value[3], value[4] == 1, value[5], value[6], value[7]);
                }
                break;
            default:
                values.put(characteristic, value);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback()));
        shadowGatt.addDiscoverableService(service(OUT_SERVICE));
        shadowGatt.addDiscoverableService(service(IN_SERVICE));
        if (answering) {
            shadowGatt.notifyConnection(device.getAddress());
        }
    }

    private BluetoothGattService service(String[] ids) {
        BluetoothGattService service = new BluetoothGattService(uuid(ids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : Arrays.asList(ids).subList(1, ids.length)) {
            if (values.get(id) == null) {
                continue;
            }
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(get(id));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static String id(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(4, 8).toUpperCase();
    }

    /** Sits between the shadow and the app's callback, answering after the call has returned. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void answer(Runnable answer) {
            mainHandler.post(() -> {
                if (answering && !shadowOf(gatt).isClosed()) {
                    answer.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            answer(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            answer(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            answer(() -> {
                characteristic.setValue(get(id(characteristic)));
                app.onCharacteristicRead(gatt, characteristic, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (answering) {
                receive(id(characteristic), characteristic.getValue().clone());
            }
            answer(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}
