/*
 * Seven tappable day buttons plus an everyday button, with each day's selection held as a flag in
 * a WeekdayItem keyed by its image-button id. A tap on a day's image or its text label toggles the
 * same item; the everyday button selects all seven unless all are already on, in which case it
 * clears them. After every click the listener, if set, gets a fresh list of the selected days
 * built from the map. setWeekday loads a selection from outside without notifying, and
 * checkSelectAll keeps the everyday image in step with whether all seven days are on.
 */
package com.torsavo.hybridinverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsavo.hybridinverter.R;
import com.torsavo.hybridinverter.module.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeekdaySelectView extends FrameLayout implements View.OnClickListener {
    private View mRootView;
    /**
     * Keyed by each day's image-button id; text-label ids are mapped onto these keys in onClick.
     * Iteration follows HashMap order, so the order of getSelectList is not guaranteed to run
     * Monday to Sunday.
     */
    private HashMap<Integer, WeekdayItem> mWeekdayMap;
    private SelectChangeListener mListener;

    public interface SelectChangeListener {
        void onSelectChanged(List<Timer.Weekday> weekdays);
    }

    public void setSelectChangeListener(SelectChangeListener listener) {
        mListener = listener;
    }

    /**
     * isSelect holds the selection and starts false; the image only mirrors it.
     */
    class WeekdayItem {
        private Timer.Weekday weekday;
        private ImageView view;
        private boolean isSelect;

        WeekdayItem(Timer.Weekday weekday, ImageView view, boolean isSelect) {
            this.weekday = weekday;
            this.view = view;
        }
    }


    public WeekdaySelectView(Context context) {
        this(context, null);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
        // The everyday button is kept out of the map, so loops over mWeekdayMap values see only
        // the seven days.
        ImageView everydayView = mRootView.findViewById(R.id.btn_everyday);
        everydayView.setOnClickListener(this);

        mWeekdayMap = new HashMap<>();
        ImageView monView = mRootView.findViewById(R.id.btn_mon);
        WeekdayItem monItem = new WeekdayItem(Timer.Weekday.MON, monView, false);
        monView.setOnClickListener(this);
        // The label shares the listener; onClick resolves its id to the button's map entry.
        mRootView.findViewById(R.id.text_mon).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_mon, monItem);

        ImageView tueView = mRootView.findViewById(R.id.btn_tue);
        tueView.setOnClickListener(this);
        WeekdayItem tueItem = new WeekdayItem(Timer.Weekday.TUE, tueView, false);
        mRootView.findViewById(R.id.text_tue).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_tue, tueItem);

        ImageView wedView = mRootView.findViewById(R.id.btn_wed);
        wedView.setOnClickListener(this);
        WeekdayItem wedItem = new WeekdayItem(Timer.Weekday.WED, wedView, false);
        mRootView.findViewById(R.id.text_wed).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_wed, wedItem);

        ImageView thuView = mRootView.findViewById(R.id.btn_thu);
        thuView.setOnClickListener(this);
        WeekdayItem thuItem = new WeekdayItem(Timer.Weekday.THU, thuView, false);
        mRootView.findViewById(R.id.text_thu).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_thu, thuItem);

        ImageView friView = mRootView.findViewById(R.id.btn_fri);
        friView.setOnClickListener(this);
        WeekdayItem friItem = new WeekdayItem(Timer.Weekday.FRI, friView, false);
        mRootView.findViewById(R.id.text_fri).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_fri, friItem);

        ImageView satView = mRootView.findViewById(R.id.btn_sat);
        satView.setOnClickListener(this);
        WeekdayItem satItem = new WeekdayItem(Timer.Weekday.SAT, satView, false);
        mRootView.findViewById(R.id.text_sat).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sat, satItem);

        ImageView sunView = mRootView.findViewById(R.id.btn_sun);
        sunView.setOnClickListener(this);
        WeekdayItem sunItem = new WeekdayItem(Timer.Weekday.SUN, sunView, false);
        mRootView.findViewById(R.id.text_sun).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sun, sunItem);
    }

    private void initView() {
        // Attached as this view's only child; all later lookups go through mRootView.
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.weekday_select, null);
        addView(mRootView);
    }

    @Override
    public void onClick(View v) {
        WeekdayItem item = null;
        switch (v.getId()) {
            case R.id.btn_everyday: {
                ImageView view = (ImageView) v;
                // Decides from the current state: with all seven on everything is cleared,
                // otherwise, e.g. with three days on, all seven become selected.
                if (checkSelectAll()) {
                    view.setImageBitmap(null);
                    setWeekdayAll(false);
                } else {
                    view.setImageResource(R.drawable.weekday_select);
                    setWeekdayAll(true);
                }
            }
            break;
            case R.id.btn_mon:
            case R.id.text_mon: {
                item = mWeekdayMap.get(R.id.btn_mon);
            }
            break;
            case R.id.btn_tue:
            case R.id.text_tue: {
                item = mWeekdayMap.get(R.id.btn_tue);
            }
            break;
            case R.id.btn_wed:
            case R.id.text_wed: {
                item = mWeekdayMap.get(R.id.btn_wed);
            }
            break;
            case R.id.btn_thu:
            case R.id.text_thu: {
                item = mWeekdayMap.get(R.id.btn_thu);
            }
            break;
            case R.id.btn_fri:
            case R.id.text_fri: {
                item = mWeekdayMap.get(R.id.btn_fri);
            }
            break;
            case R.id.btn_sat:
            case R.id.text_sat: {
                item = mWeekdayMap.get(R.id.btn_sat);
            }
            break;
            case R.id.btn_sun:
            case R.id.text_sun: {
                item = mWeekdayMap.get(R.id.btn_sun);
            }
            break;
        }

        // item is set only for day ids; an everyday click has already changed the selection above.
        if (item != null) {
            if (item.isSelect) {
                item.isSelect = false;
                item.view.setImageBitmap(null);
            } else {
                item.isSelect = true;
                item.view.setImageResource(R.drawable.weekday_select);
            }
            // Called for its side effect of updating the everyday image, e.g. turning on the
            // seventh day lights it; the result is not needed here.
            checkSelectAll();
        }

        // Runs for every click, everyday included, and always sends the whole selection.
        if (mListener != null) {
            mListener.onSelectChanged(getSelectList());
        }
    }

    /**
     * Any unselected day makes the result false and it stays false for the rest of the loop, e.g.
     * six days on and one off gives false.
     */
    private boolean checkSelectAll() {
        boolean is_select_all = true;
        ImageView view = mRootView.findViewById(R.id.btn_everyday);
        for (WeekdayItem item : mWeekdayMap.values()) {
            if (is_select_all && item.isSelect) {
                is_select_all = true;
            } else {
                is_select_all = false;
            }
        }
        if (is_select_all) {
            view.setImageResource(R.drawable.weekday_select);
        } else {
            view.setImageBitmap(null);
        }
        return is_select_all;
    }

    private void setWeekdayAll(boolean selected) {
        for (WeekdayItem item : mWeekdayMap.values()) {
            item.isSelect = selected;
            if (selected) {
                item.view.setImageResource(R.drawable.weekday_select);
            } else {
                item.view.setImageBitmap(null);
            }
        }
    }

    public void setWeekday(List<Timer.Weekday> weekdays) {
        // Clearing first leaves days missing from the list unselected; an empty list turns all
        // off, and a repeated day just sets the same item again.
        setWeekdayAll(false);
        for (Timer.Weekday weekday : weekdays) {
            for (WeekdayItem item : mWeekdayMap.values()) {
                if (item.weekday == weekday) {
                    item.isSelect = true;
                    item.view.setImageResource(R.drawable.weekday_select);
                }
            }
        }
        // Refreshes the everyday image; no listener call, so loading a selection is not reported
        // as a change.
        checkSelectAll();
    }

    public List<Timer.Weekday> getSelectList() {
        // A new list on each call, so later taps do not change a list a caller already holds.
        List<Timer.Weekday> list = new ArrayList<>();
        for (WeekdayItem item : mWeekdayMap.values()) {
            if (item.isSelect) {
                list.add(item.weekday);
            }
        }
        return list;
    }
}
