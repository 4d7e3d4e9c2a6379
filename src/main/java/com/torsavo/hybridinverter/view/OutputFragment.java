/*
 * Output page showing the selected device's inverter output: a power chart scaled to 1500, text
 * fields for voltage, frequency and current, a status level on the chart, and a button that opens
 * TimerActivity for the same device. onCreateView inflates the page, wires the button and renders
 * once. onDeviceUpdate stores the new device and re-renders only once the chart exists.
 */
package com.torsavo.hybridinverter.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.TimerActivity;
import com.torsavo.hybridinverter.module.Device;

public class OutputFragment extends DataFragment implements View.OnClickListener{

    private OutputPowerView mChart;

    private View mRootView;

    public void onDeviceUpdate(Device device){
        mSelectedDevice = device;
        updateView();
    }

    public OutputFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.page_output, container, false);
        mChart = (OutputPowerView) mRootView.findViewById(R.id.out_chart);
        mChart.setMax(1500);

        Button btn = (Button) mRootView.findViewById(R.id.btn_timer);
        btn.setOnClickListener(this);

        updateView();
        return mRootView;
    }

    private void updateView(){
        // mChart is null until onCreateView runs, so earlier updates only store the device.
        if (mChart!=null) {
            mChart.setPower(mSelectedDevice.getOutputPower());
            TextView voltage = (TextView) mRootView.findViewById(R.id.output_voltage);
            // Values show one decimal place with no unit suffix.
            voltage.setText(String.format("%.1f", mSelectedDevice.getOutputVoltage()));
            TextView frequency = (TextView) mRootView.findViewById(R.id.output_frq);
            frequency.setText(String.format("%.1f", mSelectedDevice.getOutputFrequency()));
            TextView current = (TextView) mRootView.findViewById(R.id.output_current);
            current.setText(String.format("%.1f", mSelectedDevice.getOutputCurrent()));
            // Overload, low or high output voltage and short circuit show as ERROR; high
            // temperature and low or high battery show as WARRING.
            switch (mSelectedDevice.getStatus()){
                case NORMAL:
                    mChart.setStatus(OutputPowerView.StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
                    break;
                case OUTPUT_POWER_OVERLOAD:
                    mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.OUTPUT_POWER_OVERLOAD.text());
                    break;
                case LOW_OUTPUT_VOLTAGE:
                    mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.LOW_OUTPUT_VOLTAGE.text());
                    break;
                case HIGH_OUTPUT_VOLTAGE:
                    mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.HIGH_OUTPUT_VOLTAGE.text());
                    break;
                case SHORT_CIRCUIT:
                    mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
                case HIGH_TEMPERATURE:
                    mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_HIGH.text());
                    break;
                // Any other status makes no setStatus call, so the chart keeps its previous level
                // and text.
                default:
                    break;

            }
        }

    }

    @Override
    public void onClick(View v) {
        // The device reaches TimerActivity through a static setter rather than the Intent, so it
        // must be set before the activity starts.
        TimerActivity.setDevice(mSelectedDevice);
        Intent intent = new Intent(getActivity(),TimerActivity.class);
        startActivity(intent);
    }
}
