/*
 * Checks the timer screen reached from the output page. The screen shows the three timers held in
 * the inverter's 18-byte TIMER value, six bytes each, and lets them be edited. On save it writes
 * only the timers that changed, and it closes once the inverter has confirmed every write.
 */
package com.torsavo.hybridinverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Switch;

import com.torsavo.hybridinverter.stubs.StandInInverter;
import com.torsavo.hybridinverter.view.OutputFragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TimerTest extends AppTestBase {
    /**
     * Day buttons from Monday to Sunday, in the order that selectedDays reports.
     */
    private static final int[] DAYS = {R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun};
    private StandInInverter inverter;
    private TimerActivity timers;

    @Before
    public void openTimersFromTheOutputPage() {
        bluetooth(true);
        inverter = new StandInInverter("00:11:22:33:44:01");
        // Timer 1 is on at 06:30 and off at 22:00, both enabled, with weekdays 0x22. Timer 2 has
        // only its 18:15 off time enabled, with weekdays 0x41. Timer 3 stays all zero.
        inverter.setTimer(0, true, 6, 30, true, 22, 0, 0x22);
        inverter.setTimer(1, false, 0, 0, true, 18, 15, 0x41);
        ActivityController<DeviceInfoActivity> info = connect(inverter);
        ((TabLayout) info.get().findViewById(R.id.tabs)).getTabAt(2).select();
        idle(100);
        page(info.get(), OutputFragment.class).findViewById(R.id.btn_timer).performClick();
        timers = next(info, TimerActivity.class).get();
    }

    @Test
    public void showsTheThreeTimersThatTheInverterHolds() {
        View timer1 = timers.findViewById(R.id.timer1);
        assertEquals("06:30", text(timer1, R.id.on_time));
        assertEquals("22:00", text(timer1, R.id.off_time));
        assertTrue(((Switch) timer1.findViewById(R.id.on_switch)).isChecked());
        assertEquals("[1, 0, 0, 0, 1, 0, 0]", selectedDays(timer1));

        View timer2 = timers.findViewById(R.id.timer2);
        // A disabled time shows as --:--, even though its bytes hold 00:00.
        assertEquals("--:--", text(timer2, R.id.on_time));
        assertFalse(((Switch) timer2.findViewById(R.id.on_switch)).isChecked());
        assertEquals("18:15", text(timer2, R.id.off_time));
        assertTrue(((Switch) timer2.findViewById(R.id.off_switch)).isChecked());
        // 0x22 shows as Monday and Friday, and 0x41 as Saturday and Sunday. Both fit bit 0 as
        // Sunday through bit 6 as Saturday.
        assertEquals("[0, 0, 0, 0, 0, 1, 1]", selectedDays(timer2));

        assertEquals("--:--", text(timers.findViewById(R.id.timer3), R.id.off_time));
    }

    @Test
    public void saveWritesEachChangedTimerAndClosesAfterBothConfirmations() {
        View timer1 = timers.findViewById(R.id.timer1);
        // Timer 1 gets an on time of 07:45. Tapping Tuesday adds bit 0x04 and tapping Friday's
        // label removes 0x20, so weekdays go from 0x22 to 0x06.
        timer1.findViewById(R.id.on_time_setting).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        timer1.findViewById(R.id.btn_tue).performClick();
        timer1.findViewById(R.id.text_fri).performClick();
        assertEquals("07:45", text(timer1, R.id.on_time));

        View timer2 = timers.findViewById(R.id.timer2);
        // Turning off timer 2's only enabled time blanks its display.
        timer2.findViewById(R.id.off_switch).performClick();
        assertEquals("--:--", text(timer2, R.id.off_time));

        timers.findViewById(R.id.save_btn).performClick();
        // Save shows progress and keeps the screen open until both writes are answered on the
        // looper.
        assertEquals(View.VISIBLE, timers.findViewById(R.id.progress).getVisibility());
        assertFalse(timers.isFinishing());
        idle(100);
        // There is one write per changed timer. The StandInInverter stores a 9-byte write only
        // when its checksum holds, so the expected bytes prove the checksum too. Timer 1 has flags
        // 0xC0 (on 0x80, off 0x40), 07:45, 22:00 and 0x06. Timer 2 has flags 0 with its times and
        // 0x41 kept. Timer 3 is untouched.
        assertEquals(2, inverter.writes(StandInInverter.TIMER).size());
        assertArrayEquals(new byte[]{(byte) 0xC0, 7, 45, 22, 0, 0x06, 0x00, 0, 0, 18, 15, 0x41, 0, 0, 0, 0, 0, 0},
                inverter.get(StandInInverter.TIMER));
        assertTrue(timers.isFinishing());
    }

    @Test
    public void saveWithNothingChangedAndBackCloseWithoutWriting() {
        // With nothing changed, save closes at once and back writes nothing either.
        timers.findViewById(R.id.save_btn).performClick();
        assertTrue(timers.isFinishing());

        timers.findViewById(R.id.back).performClick();
        idle(100);
        assertTrue(inverter.writes(StandInInverter.TIMER).isEmpty());
    }

    @Test
    public void everyDaySelectsAllSevenDaysAndASecondTapClearsThem() {
        View timer1 = timers.findViewById(R.id.timer1);
        // Every day selects all seven days and shows the every-day button as selected. A second
        // tap clears them all and leaves that button with no image.
        timer1.findViewById(R.id.btn_everyday).performClick();
        assertEquals("[1, 1, 1, 1, 1, 1, 1]", selectedDays(timer1));
        assertEquals(R.drawable.weekday_select, image(timer1, R.id.btn_everyday));

        timer1.findViewById(R.id.btn_everyday).performClick();
        assertEquals("[0, 0, 0, 0, 0, 0, 0]", selectedDays(timer1));
        assertEquals(0, image(timer1, R.id.btn_everyday));
    }

    /** Monday to Sunday, 1 where the day shows as selected. */
    private static String selectedDays(View timer) {
        // 1 where a day button shows weekday_select. Since image returns 0 for no image, a blank
        // button never counts.
        int[] selected = new int[DAYS.length];
        for (int i = 0; i < DAYS.length; i++) {
            selected[i] = image(timer, DAYS[i]) == R.drawable.weekday_select ? 1 : 0;
        }
        return Arrays.toString(selected);
    }
}
