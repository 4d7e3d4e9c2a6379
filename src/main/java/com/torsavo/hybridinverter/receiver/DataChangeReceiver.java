/*
 * Abstract broadcast receiver that only defines the shared action strings; DATA_CHANGE is the
 * action that BaseModule.dataChange sends, and subclasses supply onReceive.
 */
package com.torsavo.hybridinverter.receiver;

import android.content.BroadcastReceiver;

public abstract class DataChangeReceiver extends BroadcastReceiver {
    public static final String DATA_CHANGE = "com.torsavo.hybridinverter.receiver.datachange";
    public static final String AC_DC_UPDATE = "com.torsavo.hybridinverter.receiver.acdcupdate";
    public static final String POWER_UPDATE = "com.torsavo.hybridinverter.receiver.powerupdate";
    public static final String TIMER_UPDATE = "com.torsavo.hybridinverter.receiver.timerupdate";

}
