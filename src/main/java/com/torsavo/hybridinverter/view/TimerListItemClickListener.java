/*
 * Callback for a timer list row's save and cancel actions, with the row identified by its
 * position.
 */
package com.torsavo.hybridinverter.view;

import com.torsavo.hybridinverter.module.Timer;

public interface TimerListItemClickListener {
    void onSave(int position, Timer timerEntity);
    void onCancel(int position);
}
