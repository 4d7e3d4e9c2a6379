/*
 * Holds an on/off schedule: an on time and an off time, each with its own enable flag, plus the
 * weekdays it repeats on. Weekdays live in a list but travel as a bitmask: writeToParcel ORs each
 * day's bit into one int, and the Parcel constructor passes it to setRepeat(int), which rebuilds
 * the list. Times cross the parcel as epoch milliseconds inside a Bundle, so both times must be
 * non-null before parceling.
 */
package com.torsavo.hybridinverter.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {
    private Date mOnTime;
    private boolean isOnEnable;
    private Date mOffTime;
    private boolean isOffEnable;
    private List<Weekday> mRepeat;

    public enum Weekday {
        /**
         * Each day owns one bit with Sunday lowest, so all seven days together make 0x7F.
         */
        SUN(0x1), MON(0x2), TUE(0x4), WED(0x8), THU(0x10), FRI(0x20), SAT(0x40);
        private int value;

        Weekday(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();

        data.putLong("on_time", mOnTime.getTime());
        data.putLong("off_time", mOffTime.getTime());
        data.putBoolean("on_enable", isOnEnable);
        data.putBoolean("off_enable", isOffEnable);
        // Example: a list of MON and FRI gives 0x2 | 0x20 = 0x22; a day listed twice sets the same
        // bit, so duplicates do not survive the round trip.
        int weeks = 0x00;
        for (Weekday w : mRepeat) {
            weeks |= w.getValue();
        }
        data.putInt("repeat", weeks);

        dest.writeBundle(data);
    }

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private Timer(Parcel in) {
        Bundle data = in.readBundle();
        mOnTime = new Date(data.getLong("on_time"));
        mOffTime = new Date(data.getLong("off_time"));
        isOnEnable = data.getBoolean("on_enable");
        isOffEnable = data.getBoolean("off_enable");
        // The list must exist before setRepeat(int), which clears it and then adds to it.
        mRepeat = new ArrayList<>();
        setRepeat(data.getInt("repeat"));
    }

    public Timer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        mRepeat = new ArrayList<>();
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable, int repeat) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        setRepeat(repeat);
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        // 0xFF covers every weekday bit (0x7F) plus one bit no day uses, so the timer repeats on
        // all seven days.
        setTimer(on_time, on_enable, off_time, off_enable, 0xFF);
        setRepeat(0xFF);
    }

    public Date getOnTime() {
        return mOnTime;
    }

    public void setOnTime(Date time) {
        mOnTime = time;
    }

    public Date getOffTime() {
        return mOffTime;
    }

    public void setOffTime(Date time) {
        mOffTime = time;
    }

    public List<Weekday> getRepeat() {
        // Returns the live list, so edits by the caller change this timer's repeat days.
        return mRepeat;
    }

    public void setRepeat(int value) {
        // Days are added in enum order, Sunday first, and bits above 0x40 match no day; for
        // example, 0x41 yields [SUN, SAT].
        mRepeat.clear();
        for (Weekday weekday : Weekday.values()) {
            if ((weekday.value & value) > 0) {
                mRepeat.add(weekday);
            }
        }
    }
    public void setRepeat(List<Weekday> list) {
        // Keeps the caller's list itself, so later edits to that list show up in this timer.
        mRepeat = list;
    }

    public void addRepeat(Weekday weekday) {
        // Adding a day that is already present keeps both entries, though the bitmask forms treat
        // them as one.
        mRepeat.add(weekday);
    }

    public void removeRepeat(Weekday weekday) {
        // List.remove(Object) drops only the first matching entry.
        mRepeat.remove(weekday);
    }

    public boolean isOnEnable() {
        return isOnEnable;
    }

    public void setOnEnable(boolean enable) {
        isOnEnable = enable;
    }

    public boolean isOffEnable() {
        return isOffEnable;
    }

    public void setOffEnable(boolean enable) {
        isOffEnable = enable;
    }

    @Override
    public String toString() {
        SimpleDateFormat tformat = new SimpleDateFormat("HH:mm");
        // A byte is enough because the mask tops out at 0x7F; the binary string lists bits from
        // SAT down to SUN, so MON and FRI print as 100010.
        byte weekvalue = 0;
        for (Weekday w : mRepeat) {
            weekvalue |= w.getValue();
        }

        // Times print in 24-hour HH:mm form, so the date part of each Date is dropped.
        return String.format("on %s %b off %s %b %s", tformat.format(mOnTime), isOnEnable, tformat.format(mOffTime), isOffEnable, Integer.toBinaryString(weekvalue));

    }
}
