/*
 * Shows devices as a two-column grid of square tiles and reports taps to a listener. addDevice
 * opens a new TableRow whenever the tile count is even (0, 2, 4...), so each row takes two tiles.
 * tableRow keeps the newest row between calls so that the odd tile can join it. Each tile is a
 * DeviceView that inflates device_item, shows the device name and forwards its clicks.
 */
package com.torsavo.hybridinverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.module.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceTableLayout extends TableLayout{

    private List<DeviceView> mDeviceList = new ArrayList<>();
    private TableRow tableRow;
    private OnDeviceSelectListener onDeviceSelectListener = null;

    public interface OnDeviceSelectListener{
        void onDeviceSelected(Device device);
    }

    public DeviceTableLayout(Context context) {
        super(context);
    }

    public DeviceTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDevice(Device device){
        // Tiles are sized from the full screen width rather than this layout's width; for example,
        // a width of 1080 px gives 540 x 540 tiles in rows 540 px tall.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        DeviceView deviceView = new DeviceView(device);
        // two devices per row
        if (mDeviceList.size()%2 == 0){
            tableRow = new TableRow(getContext());
            tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(tableRow,LayoutParams.MATCH_PARENT,width/2);
        }
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(width/2,width/2);
        tableRow.addView(deviceView.getView(),layoutParams);
        mDeviceList.add(deviceView);
    }

    public void removeAll(){
        // Clearing the list resets the count to zero, so the next addDevice starts a fresh row.
        mDeviceList.clear();
        removeAllViewsInLayout();
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener listener){
        onDeviceSelectListener = listener;
    }

    class DeviceView implements View.OnClickListener {
        private View view;
        private Device device;

        DeviceView(Device device){
            this.device = device;
            // Inflated with a null parent, so the tile takes its size from the
            // TableRow.LayoutParams given in addDevice.
            this.view = LayoutInflater.from(getContext()).inflate(R.layout.device_item, null);
            view.setOnClickListener(this);
            TextView tv = (TextView) view.findViewById(R.id.device_name);
            tv.setText(device.getName());
        }

        public View getView(){return view;}

        public Device getDevice(){return device;}

        @Override
        public void onClick(View v) {
            // Throws NullPointerException if a tile is tapped before setOnDeviceSelectListener has
            // been called.
            onDeviceSelectListener.onDeviceSelected(device);
        }
    }
}
