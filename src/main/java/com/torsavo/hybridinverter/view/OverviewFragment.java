/*
 * Shows the selected inverter on one page: the power button, the LCD readings, the mode LEDs, the
 * charge currents, a battery level image and a status line. onCreateView inflates the layout,
 * caches every view, sends power and AC/DC button clicks to this fragment, and then draws.
 * onDeviceUpdate stores the device in the inherited mSelectedDevice and redraws. updateView does
 * nothing until both a device and the root view exist, so whichever of the two arrives last
 * triggers the first real paint. onClick forwards button clicks to an OnInverterClickListener set
 * by the host.
 */
package com.torsavo.hybridinverter.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.module.Device;

public class OverviewFragment extends DataFragment implements View.OnClickListener {

    /**
     * onClick dereferences this without a null check, so it must be set before the user can tap
     * either button.
     */
    private OnInverterClickListener mListener;
    private ImageView               mPowerView;
    private ImageView               mAcDcSwitch;
    private ImageView               led_inverter;
    private ImageView               led_bypass;
    private ImageView               led_ac_first;
    private ImageView               led_dc_first;
    private ImageView               led_ac_charging;
    private ImageView               led_pv_charging;
    private ImageView               status_image;
    private TextView                status_text;

    /**
     * Declared as a plain View because only its background resource is ever changed.
     */
    private View      lcdBackground;
    private ImageView lcdLight;
    private TextView  outputVoltage;
    private TextView  outputFrq;
    private TextView  outputPower;

    private TextView  acChargeCurrent;
    private TextView  pvChargeCurrent;
    private TextView  batteryVoltage;
    private ImageView batteryPercentage;
    /**
     * Also acts as the flag that the view hierarchy exists, which updateView checks before
     * touching any cached view.
     */
    private View      mRootView;

    public void setOnInverterClickListener(OnInverterClickListener listener) {
        mListener = listener;
    }

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public OverviewFragment() {

    }

    /**
     * Severity levels used only by this fragment's setStatus. Each level maps to one of three
     * drawables.
     */
    enum StatusLevel {
        NORMAL, WARRING, ERROR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.page_overview, container, false);
        mPowerView = (ImageView) mRootView.findViewById(R.id.btn_power);
        mPowerView.setOnClickListener(this);
        lcdBackground = mRootView.findViewById(R.id.lcd_background);
        lcdLight = (ImageView) mRootView.findViewById(R.id.light_image);
        outputVoltage = (TextView) mRootView.findViewById(R.id.ac_out_text);
        outputFrq = (TextView) mRootView.findViewById(R.id.ac_out_frq);
        outputPower = (TextView) mRootView.findViewById(R.id.ac_out_power);

        acChargeCurrent = (TextView) mRootView.findViewById(R.id.ac_text);
        pvChargeCurrent = (TextView) mRootView.findViewById(R.id.pv_text);
        batteryVoltage = (TextView) mRootView.findViewById(R.id.battery_text);
        batteryPercentage = (ImageView) mRootView.findViewById(R.id.battery_image);

        led_inverter = (ImageView) mRootView.findViewById(R.id.inverter_led);
        led_bypass = (ImageView) mRootView.findViewById(R.id.bypass_led);
        led_ac_first = (ImageView) mRootView.findViewById(R.id.ac_first_led);
        led_dc_first = (ImageView) mRootView.findViewById(R.id.dc_first_led);

        led_ac_charging = (ImageView) mRootView.findViewById(R.id.ac_charging_led);
        led_pv_charging = (ImageView) mRootView.findViewById(R.id.pv_charging_led);

        status_image = (ImageView) mRootView.findViewById(R.id.status_image);
        status_text = (TextView) mRootView.findViewById(R.id.status_text);
        mAcDcSwitch = (ImageView) mRootView.findViewById(R.id.btn_ac_dc);
        mAcDcSwitch.setOnClickListener(this);
        // Draws straight away in case a device was delivered before the view existed.
        updateView();
        return mRootView;
    }

    @Override
    public void onDeviceUpdate(Device device) {
        // If the view has not been created yet, updateView returns early and onCreateView paints
        // this device later.
        mSelectedDevice = device;
        updateView();
    }

    private void updateView() {
        // Both the device and the inflated views are required, and either may still be missing
        // depending on call order.
        if (mSelectedDevice == null || mRootView == null) {
            return;
        }
        // There are three display states. Powered and healthy shows the readings and the mode
        // LEDs. Powered with an error keeps the LCD on but the light off and blanks everything
        // else. Unpowered turns all of it off.
        if (mSelectedDevice.getPower() && !mSelectedDevice.isError()) {
            mPowerView.setImageResource(R.drawable.power_on);
            lcdBackground.setBackgroundResource(R.drawable.lcd_on);
            lcdLight.setImageResource(R.drawable.light_on);
            outputVoltage.setText(String.format("%.1f V", mSelectedDevice.getOutputVoltage()));
            outputFrq.setText(String.format("%.1f Hz", mSelectedDevice.getOutputFrequency()));
            outputPower.setText(String.format("%.1f W", mSelectedDevice.getOutputPower()));
            // The bypass and inverter LEDs are mutually exclusive: exactly one is lit.
            if (mSelectedDevice.isByPass()) {
                led_inverter.setImageResource(R.drawable.led_off);
                led_bypass.setImageResource(R.drawable.led_on);
            } else {
                led_inverter.setImageResource(R.drawable.led_on);
                led_bypass.setImageResource(R.drawable.led_off);
            }

            // The AC-first and DC-first LEDs are mutually exclusive in the same way.
            if (mSelectedDevice.isACFirst()) {
                led_ac_first.setImageResource(R.drawable.led_on);
                led_dc_first.setImageResource(R.drawable.led_off);
            } else {
                led_ac_first.setImageResource(R.drawable.led_off);
                led_dc_first.setImageResource(R.drawable.led_on);
            }
        } else if (mSelectedDevice.getPower() && mSelectedDevice.isError()) {
            mPowerView.setImageResource(R.drawable.power_on);
            lcdBackground.setBackgroundResource(R.drawable.lcd_on);
            lcdLight.setImageResource(R.drawable.light_off);
            outputVoltage.setText("");
            outputFrq.setText("");
            outputPower.setText("");
            led_inverter.setImageResource(R.drawable.led_off);
            led_bypass.setImageResource(R.drawable.led_off);
            led_ac_first.setImageResource(R.drawable.led_off);
            led_dc_first.setImageResource(R.drawable.led_off);
        } else {
            mPowerView.setImageResource(R.drawable.power_off);
            lcdBackground.setBackgroundResource(R.drawable.lcd_off);
            lcdLight.setImageResource(R.drawable.light_off);
            outputVoltage.setText("");
            outputFrq.setText("");
            outputPower.setText("");
            led_inverter.setImageResource(R.drawable.led_off);
            led_bypass.setImageResource(R.drawable.led_off);
            led_ac_first.setImageResource(R.drawable.led_off);
            led_dc_first.setImageResource(R.drawable.led_off);
        }

        // This sits outside the power branches, so the AC/DC switch shows the current priority
        // even when the inverter is off.
        if (mSelectedDevice.isACFirst()) {
            mAcDcSwitch.setImageResource(R.drawable.ac_on);

        } else {
            mAcDcSwitch.setImageResource(R.drawable.dc_on);
        }

        // The charge currents and battery voltage are refreshed in every power state. The battery
        // label is filled from getInputVoltage.
        acChargeCurrent.setText(String.format("%.1f A", mSelectedDevice.getAcChargeCurrent()));
        pvChargeCurrent.setText(String.format("%.1f A", mSelectedDevice.getPvChargeCurrent()));
        batteryVoltage.setText(String.format("%.1f V", mSelectedDevice.getInputVoltage()));

        // Percentage bands, 20 points wide: 80 and above shows battery1, 60–79 battery2, 40–59
        // battery3, 20–39 battery4, and below 20 battery5. For example, 65 gives battery2 and
        // exactly 20 gives battery4.
        if (mSelectedDevice.getBatteryPercentage() >= 80) {
            batteryPercentage.setImageResource(R.drawable.battery1);
        } else if (mSelectedDevice.getBatteryPercentage() < 80 &&
                mSelectedDevice.getBatteryPercentage() >= 60) {
            batteryPercentage.setImageResource(R.drawable.battery2);
        } else if (mSelectedDevice.getBatteryPercentage() < 60 &&
                mSelectedDevice.getBatteryPercentage() >= 40) {
            batteryPercentage.setImageResource(R.drawable.battery3);
        } else if (mSelectedDevice.getBatteryPercentage() < 40 &&
                mSelectedDevice.getBatteryPercentage() >= 20) {
            batteryPercentage.setImageResource(R.drawable.battery4);
        } else if (mSelectedDevice.getBatteryPercentage() < 20) {
            batteryPercentage.setImageResource(R.drawable.battery5);
        }
        // The charging LEDs follow their flags in every power state, independent of the power
        // branches.
        if (mSelectedDevice.isAcCharging()) {
            led_ac_charging.setImageResource(R.drawable.led_on);
        } else {
            led_ac_charging.setImageResource(R.drawable.led_off);
        }
        if (mSelectedDevice.isPvCharging()) {
            led_pv_charging.setImageResource(R.drawable.led_on);
        } else {
            led_pv_charging.setImageResource(R.drawable.led_off);
        }

        // The output status wins. The charge status is shown only when the output status is
        // NORMAL, and the normal text appears only when both are normal.
        if (mSelectedDevice.getStatus() != Device.InverterOutputStatus.NORMAL) {
            //load output status
            switch (mSelectedDevice.getStatus()) {

                case NORMAL:
                    setStatus(StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
                    break;
                // Temperature and battery output problems are warnings. Output statuses not listed
                // in this switch leave the previous status line as it was.
                case HIGH_TEMPERATURE:
                    setStatus(StatusLevel.WARRING,
                            Device.InverterOutputStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    setStatus(StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    setStatus(StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_HIGH.text());
                    break;
                case OUTPUT_POWER_OVERLOAD:
                    // Overload, output voltage faults and short circuit are shown as errors.
                    setStatus(StatusLevel.ERROR,
                            Device.InverterOutputStatus.OUTPUT_POWER_OVERLOAD.text());
                    break;
                case HIGH_OUTPUT_VOLTAGE:
                    setStatus(StatusLevel.ERROR,
                            Device.InverterOutputStatus.HIGH_OUTPUT_VOLTAGE.text());
                    break;
                case LOW_OUTPUT_VOLTAGE:
                    setStatus(StatusLevel.ERROR,
                            Device.InverterOutputStatus.LOW_OUTPUT_VOLTAGE.text());
                    break;
                case SHORT_CIRCUIT:
                    setStatus(StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
            }
        } else if (mSelectedDevice.getChargeStatus() != Device.ChargeStatus.NORMAL) {

            //AC or PV charge output status

            switch (mSelectedDevice.getChargeStatus()) {

                case NORMAL:
                    setStatus(StatusLevel.NORMAL, Device.ChargeStatus.NORMAL.text());
                    break;
                // For charge status, temperature, battery and PV voltage problems are warnings,
                // while short circuit and charge error are errors.
                case HIGH_TEMPERATURE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.BATTERY_HIGH.text());
                    break;
                case SHORT_CIRCUIT:
                    setStatus(StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
                case PV_HIGH_VOLTAGE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.PV_HIGH_VOLTAGE.text());
                    break;
                case PV_LOW_VOLTAGE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.PV_LOW_VOLTAGE.text());
                    break;
                case CHARGE_ERROR:
                    setStatus(StatusLevel.ERROR, Device.ChargeStatus.CHARGE_ERROR.text());
                    break;
                // Any other charge status falls back to a generic warning text.
                default:
                    setStatus(StatusLevel.WARRING, "Unknown Error!!");
                    break;
            }
        } else {
            // Both statuses are normal, so the normal output text is shown.
            setStatus(StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
        }
    }

    /**
     * Maps the severity to one of three status drawables and then sets the message. A null level
     * throws a NullPointerException at the switch.
     */
    private void setStatus(StatusLevel level, String message) {
        switch (level) {
            case NORMAL:
                status_image.setImageResource(R.drawable.status_g);
                break;
            case WARRING:
                status_image.setImageResource(R.drawable.status_o);
                break;
            case ERROR:
                status_image.setImageResource(R.drawable.status_r);
                break;
        }
        status_text.setText(message);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the two buttons registered in onCreateView reach this
        // method.
        switch (v.getId()) {
            case R.id.btn_power:
                mListener.onPowerClick();
                break;
            case R.id.btn_ac_dc:
                mListener.onAcDcClick();
                break;
        }
    }

    /**
     * Implemented by the host so that it, not the fragment, acts on the power and AC/DC taps.
     */
    public interface OnInverterClickListener {
        void onPowerClick();

        void onAcDcClick();
    }

}
