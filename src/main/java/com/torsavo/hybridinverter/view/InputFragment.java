/*
 * Input page showing the selected device's AC and PV charging readings: two PowerView charts for
 * current, text fields for voltage, frequency, current and power, and a status level and text
 * shown on both charts. onCreateView inflates the page, sets the chart maxima and renders once.
 * onDeviceUpdate stores the new device and re-renders. updateView does nothing until the charts
 * exist, so updates that arrive before the view is built only store the device for the first
 * render.
 */
package com.torsavo.hybridinverter.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.module.Device;

/**
 * Input Fragment
 */

public class InputFragment extends DataFragment{

    private PowerView mAcChart;
    private PowerView mPvChart;
    private View mRootView;

    public void onDeviceUpdate(Device device){
        // The device is stored first, so onCreateView renders the latest device even if the view
        // did not exist yet.
        mSelectedDevice = device;
        updateView();
    }

    public InputFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.page_input, container, false);


        mAcChart = (PowerView) mRootView.findViewById(R.id.ac_chart);
        // Chart scale maxima: 10 for AC charge current and 16 for PV charge current.
        mAcChart.setMax(10);

        mPvChart = (PowerView) mRootView.findViewById(R.id.pv_chart);
        mPvChart.setMax(16);

        // mSelectedDevice must already be set through setDevice or onDeviceUpdate, or this render
        // throws NullPointerException.
        updateView();
        return mRootView;
    }

    private void updateView(){
        // mAcChart serves as the view-ready check for both charts, since onCreateView assigns
        // mAcChart and mPvChart together.
        if (mAcChart!=null){
            mAcChart.setPower(mSelectedDevice.getAcChargeCurrent());
            TextView voltage = (TextView) mRootView.findViewById(R.id.ac_voltage);
            voltage.setText(String.format("%.1fV", mSelectedDevice.getAcChargeVoltage()));
            TextView frq = (TextView) mRootView.findViewById(R.id.ac_charge_frq);
            frq.setText(String.format("%.1fHz",mSelectedDevice.getAcChargeFrequency()));
            TextView power = (TextView) mRootView.findViewById(R.id.ac_power);
            power.setText(String.format("%.1fW",mSelectedDevice.getAcChargePower()));


            mPvChart.setPower(mSelectedDevice.getPvChargeCurrent());
            TextView pvVoltage = (TextView) mRootView.findViewById(R.id.pv_voltage);
            pvVoltage.setText(String.format("%.1fV", mSelectedDevice.getPvChargeVoltage()));
            TextView pvcurrent = (TextView) mRootView.findViewById(R.id.pv_current);
            // This field shows the PV input current, while the PV chart above plots the PV charge
            // current.
            pvcurrent.setText(String.format("%.1fA", mSelectedDevice.getPvInputCurrent()));
            TextView pvpowerTv = (TextView) mRootView.findViewById(R.id.pv_charge_power);
            // Power is derived as input voltage times PV charge current; for example, 24.0 V and
            // 5.0 A show "120.0W". It does not use the PV voltage displayed above.
            float pvpower = mSelectedDevice.getInputVoltage()*mSelectedDevice.getPvChargeCurrent();
            pvpowerTv.setText(String.format("%.1fW", pvpower));

            // Most statuses give both charts the same level and text: NORMAL for normal, ERROR for
            // short circuit and charge error, and WARRING for temperature and battery states.
            switch (mSelectedDevice.getChargeStatus()){
                case NORMAL:
                    mPvChart.setStatus(PowerView.StatusLevel.NORMAL,Device.ChargeStatus.NORMAL.text());
                    mAcChart.setStatus(PowerView.StatusLevel.NORMAL,Device.ChargeStatus.NORMAL.text());
                    break;
                case HIGH_TEMPERATURE:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.BATTERY_LOW.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.BATTERY_HIGH.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.BATTERY_HIGH.text());
                    break;
                case SHORT_CIRCUIT:
                    mPvChart.setStatus(PowerView.StatusLevel.ERROR,Device.ChargeStatus.SHORT_CIRCUIT.text());
                    mAcChart.setStatus(PowerView.StatusLevel.ERROR,Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
                case PV_HIGH_VOLTAGE:
                    // PV high voltage marks only the PV chart, and the AC chart stays NORMAL.
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING,Device.ChargeStatus.PV_HIGH_VOLTAGE.text());
                    mAcChart.setStatus(PowerView.StatusLevel.NORMAL,Device.ChargeStatus.NORMAL.text());
                    break;
                case CHARGE_ERROR:
                    mPvChart.setStatus(PowerView.StatusLevel.ERROR,Device.ChargeStatus.CHARGE_ERROR.text());
                    mAcChart.setStatus(PowerView.StatusLevel.ERROR,Device.ChargeStatus.CHARGE_ERROR.text());
                    break;
                default:
                    // Any status without its own case shows a fixed warning text on both charts.
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING,"Unknown Error!!");
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING,"Unknown Error!!");
                    break;

            }

        }
    }
}
