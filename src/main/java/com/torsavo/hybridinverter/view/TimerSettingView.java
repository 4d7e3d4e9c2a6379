/*
 * A card for editing one timer's on and off times, their enable switches and its repeat weekdays,
 * kept in a Timer held by this view. setTimer must run first: it builds that Timer from the given
 * one, loads its weekdays into the embedded WeekdaySelectView, redraws times and switches, then
 * clears the change flag. Every later edit (a weekday tap, a switch flip or a time picked in the
 * dialog) writes into mTimer, redraws through setTimerView and raises the flag, so a caller can
 * test isChanged and read the result with getTimer.
 */
package com.torsavo.hybridinverter.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.module.Timer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TimerSettingView extends FrameLayout implements View.OnClickListener {

    private View mRootView;
    private TextView mOnTime;
    private Switch mOnSwitch;

    private TextView mOffTime;
    private Switch mOffSwitch;
    /**
     * Built by setTimer and null until then; all edits in this view are written here.
     */
    private Timer mTimer;
    /**
     * Raised by any user edit and cleared only at the end of setTimer, so undoing an edit by hand
     * still leaves it true.
     */
    private boolean isChanged = false;
    private WeekdaySelectView mWeekdayView;


    public TimerSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public TimerSettingView(Context context) {
        this(context, null);
    }

    public TimerSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void initView() {
        // Inflated with no parent, then attached as this FrameLayout's child at the end of
        // initView.
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.timer_list_item, null);
        mOnTime = mRootView.findViewById(R.id.on_time);
        mOffTime = mRootView.findViewById(R.id.off_time);
        mOnSwitch = mRootView.findViewById(R.id.on_switch);
        mOffSwitch = mRootView.findViewById(R.id.off_switch);
        View on_click = mRootView.findViewById(R.id.on_time_setting);
        on_click.setOnClickListener(this);
        View off_click = mRootView.findViewById(R.id.off_time_setting);
        off_click.setOnClickListener(this);
        mWeekdayView = mRootView.findViewById(R.id.weekday);

        mWeekdayView.setSelectChangeListener(new WeekdaySelectView.SelectChangeListener() {
            @Override
            public void onSelectChanged(List<Timer.Weekday> weekdays) {
                // Stores the whole current selection each time, since WeekdaySelectView always
                // passes its full list rather than the single day tapped.
                mTimer.setRepeat(weekdays);
                isChanged = true;
            }
        });

        mOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("test", "on onCheckedChanged " + isChecked);
                // setTimerView then redraws the label; calling setChecked with the value the
                // switch already has raises no new callback, so this does not loop.
                mTimer.setOnEnable(isChecked);
                setTimerView(mTimer);
                isChanged = true;
            }
        });

        mOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("test", "off onCheckedChanged " + isChecked);
                mTimer.setOffEnable(isChecked);
                setTimerView(mTimer);
                isChanged = true;
            }
        });

        addView(mRootView);
    }

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer timer) {
        // Builds a separate Timer from the given one's on and off times and enable flags, then
        // copies its repeat list across.
        mTimer = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        mTimer.setRepeat(timer.getRepeat());
        // Only redraws the day buttons: setWeekday calls no listener, so mTimer's repeat is not
        // written back here.
        mWeekdayView.setWeekday(mTimer.getRepeat());
        setTimerView(mTimer);
        // Loading sets the switches, which reports them as flipped.
        isChanged = false;
    }

    private void setTimerView(Timer timer) {
        // 24-hour pattern, e.g. 7:05 pm shows as 19:05; a disabled side shows --:-- while its
        // stored time is kept for the picker.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (timer.isOnEnable()) {
            mOnSwitch.setChecked(true);
            mOnTime.setText(sdf.format(timer.getOnTime()));
        } else {
            mOnSwitch.setChecked(false);
            mOnTime.setText("--:--");
        }

        if (timer.isOffEnable()) {
            mOffSwitch.setChecked(true);
            mOffTime.setText(sdf.format(timer.getOffTime()));
        } else {
            mOffTime.setText("--:--");
            mOffSwitch.setChecked(false);
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both ids are the clickable rows wired in initView; any other id does nothing.
            case R.id.on_time_setting: {
                showTimerDialog(true);
            }
            break;
            case R.id.off_time_setting: {
                showTimerDialog(false);
            }
            break;
        }
    }

    private void showTimerDialog(final boolean is_on) {
        // The picker starts from a stored time, so nothing opens before setTimer.
        if (mTimer == null)
            return;

        Calendar calendar = Calendar.getInstance();
        // Starting from the stored time keeps its date and seconds; only hour and minute are
        // replaced on confirm.
        calendar.setTime(is_on ? mTimer.getOnTime() : mTimer.getOffTime());
        final Calendar finalCalendar = calendar;
        // The final true argument opens the picker in 24-hour mode, matching the HH:mm labels.
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                finalCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                finalCalendar.set(Calendar.MINUTE, minute);
                // Picking a time also turns that side on, so a side that was off now shows the new
                // time instead of --:--.
                if (is_on) {
                    mTimer.setOnTime(finalCalendar.getTime());
                    mTimer.setOnEnable(true);
                } else {
                    mTimer.setOffTime(finalCalendar.getTime());
                    mTimer.setOffEnable(true);
                }

                setTimerView(mTimer);
                isChanged = true;

            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }
}
