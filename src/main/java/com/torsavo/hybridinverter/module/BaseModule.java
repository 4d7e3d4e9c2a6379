/*
 * Base for device-side data objects: each holds an id and a Context, compares and hashes by id
 * alone, and lets subclasses announce changes by broadcasting the DATA_CHANGE action.
 */
package com.torsavo.hybridinverter.module;

import android.content.Context;
import android.content.Intent;

import com.torsavo.hybridinverter.receiver.DataChangeReceiver;

public class BaseModule {
    private String mId;
    Context mContext;

    public BaseModule(Context context, String id) {
        mId = id;
        mContext = context;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Sends a broadcast that carries only the action and no extras, so receivers learn that
     * something changed but not what.
     */
    void dataChange() {
        Intent gattUpdateIntent = new Intent();
        gattUpdateIntent.setAction(DataChangeReceiver.DATA_CHANGE);
        mContext.sendBroadcast(gattUpdateIntent);

    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof BaseModule) {
            BaseModule d = (BaseModule) obj;
            // Throws NullPointerException if this id is null; any two BaseModule subclasses with
            // equal ids count as equal.
            result = this.getId().equals(d.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
