/*
 * A compound gauge view that turns an output power reading into a needle position, two number
 * labels and a status line. The constructor reads the full-scale value from the first attribute of
 * the PowerView styleable, defaulting to 1500, and then inflates the child layout. setPower
 * divides the reading by that value and passes the resulting percentage to the PointerView.
 * setStatus picks one of three status drawables and shows the message.
 */
package com.torsavo.hybridinverter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;

/**
 * <p/>
 * 状态条
 */
public class OutputPowerView extends RelativeLayout {
    private PointerView mPointView;
    private TextView    mChargingPower;
    private TextView    mChargingPercentage;
    private ImageView   mStatusImage;
    private TextView    mStatusText;

    /**
     * Full-scale power. The constructor always overwrites this value, and setMax can change it
     * later.
     */
    private int max = 1500;

    public OutputPowerView(Context context) {
        this(context, null);
    }

    public OutputPowerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutputPowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PowerView, defStyleAttr, defStyleAttr);
        max = typedArray.getInt(0, 1500);
        typedArray.recycle();
        init();
    }

    private void init() {
        // The layout is inflated without a parent, so explicit MATCH_PARENT params are supplied
        // when it is added.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.output_power_view, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);
        mPointView = (PointerView) view.findViewById(R.id.power_pointer);
        mChargingPower = (TextView) view.findViewById(R.id.charging_power);
        mChargingPercentage = (TextView) view.findViewById(R.id.charging_percentage);
        mStatusImage = (ImageView) view.findViewById(R.id.status_level);
        mStatusText = (TextView) view.findViewById(R.id.status_text);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setPower(float power) {
        // Float division: 750 with a max of 1500 gives 50, which turns the needle 90 degrees. A
        // max of 0 gives an infinite or NaN percentage rather than an exception.
        mPointView.setPercentage(power * 100 / max);
        mChargingPower.setText(String.format("%.1f", power));
        // %.0f rounds the value, so 1000 of 1500 (66.67) is shown as "67".
        mChargingPercentage.setText(String.format("%.0f", power * 100 / max));
    }

    public enum StatusLevel {
        NORMAL, WARRING, ERROR
    }

    /**
     * The switch has no default case. A null level throws a NullPointerException before any view
     * is changed.
     */
    public void setStatus(StatusLevel level, String message) {
        switch (level) {
            case NORMAL:
                mStatusImage.setImageResource(R.drawable.status_g);
                break;
            case WARRING:
                mStatusImage.setImageResource(R.drawable.status_o);
                break;
            case ERROR:
                mStatusImage.setImageResource(R.drawable.status_r);
                break;
        }
        mStatusText.setText(message);
    }
}
