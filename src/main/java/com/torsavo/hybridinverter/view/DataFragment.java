/*
 * Base for fragments that show one device: the host stores the device with setDevice and pushes
 * fresh readings through onDeviceUpdate.
 */
package com.torsavo.hybridinverter.view;

import android.support.v4.app.Fragment;

import com.torsavo.hybridinverter.module.Device;

public abstract class DataFragment extends Fragment {
    Device mSelectedDevice;
    public abstract void onDeviceUpdate(Device device);
    public void setDevice(Device device){mSelectedDevice = device;}

    public Device getSelectedDevice(){
        return mSelectedDevice;
    }
}
