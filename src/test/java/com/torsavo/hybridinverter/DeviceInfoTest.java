/*
 * Drives the device screens end to end under Robolectric: each test opens the search screen, taps
 * the StandInInverter it lists, and works with DeviceInfoActivity over the simulated GATT link.
 * The inverter posts each answer to the main looper after the call returns, so the tests move time
 * forward with idle to let connections, reads and writes complete. The lengths idled follow the
 * app's timings, such as the 3100 ms that covers one poll of the readings. Between tests,
 * AppTestBase resets the process-wide state.
 */
package com.torsavo.hybridinverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.torsavo.hybridinverter.module.Device;
import com.torsavo.hybridinverter.stubs.StandInInverter;
import com.torsavo.hybridinverter.view.InputFragment;
import com.torsavo.hybridinverter.view.OutputFragment;
import com.torsavo.hybridinverter.view.OverviewFragment;
import com.torsavo.hybridinverter.view.PointerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceInfoTest extends AppTestBase {
    /**
     * Built anew for each test by inverterInRange, so values that one test sets never reach
     * another.
     */
    private StandInInverter inverter;

    @Before
    public void inverterInRange() {
        // Bluetooth goes on first, because the inverter's constructor adds its scan result to the
        // adapter's LE scanner.
        bluetooth(true);
        inverter = new StandInInverter("00:11:22:33:44:01");
        // These readings give the overview a normal state: output status 0, 230 V at 50 Hz and 500
        // W. The 26.4 passed as input voltage is what the overview shows as battery voltage.
        inverter.set(StandInInverter.OUTPUT_DATA, StandInInverter.output(0, 26.4, 230, 2.2, 50, 500, 33, 70));
        inverter.set(StandInInverter.INPUT_DATA, StandInInverter.input(70, 231.5, 50.1, 0, 3.5, 810, 6.2, 120.4, 4.1));
        // On a write, the StandInInverter changes only byte 0 of status, the AC/DC choice: 1 is AC
        // first, 2 is DC first. The other bytes drive the overview's LEDs.
        inverter.set(StandInInverter.STATUS, new byte[]{1, 1, 1, 0});
    }

    @Test
    public void tapConnectsAndOpensTheDevice() {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        entries(search.get()).get(0).performClick();
        // The connection answer is only posted to the main looper, so progress is still showing
        // right after the tap. 100 ms of idle runs the posted answers and hides it.
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.progress).getVisibility());
        idle(100);
        assertEquals(View.GONE, search.get().findViewById(R.id.progress).getVisibility());

        DeviceInfoActivity info = next(search, DeviceInfoActivity.class).get();
        // Before any rename, the title is Hybrid Inverter, the same name the search list shows.
        assertEquals("Hybrid Inverter", text(info.getWindow().getDecorView(), R.id.device_name));
        assertTrue(shadowOf(lastGatt(inverter)).isConnected());
    }

    @Test
    public void anInverterThatNeverAnswersGivesThreeRetriesThenFails() {
        // With answering off, no connection is ever reported, so every attempt goes unanswered and
        // the app has to give it up itself.
        inverter.setAnswering(false);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        entries(search).get(0).performClick();
        idle(30500);
        // By 30.5 s the app has opened four connections, the first plus three retries, and has not
        // yet reported a failure.
        assertEquals(4, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inverter.getAddress())).getBluetoothGatts().size());
        assertNull(ShadowToast.getLatestToast());

        // The failure toast comes only by 40.5 s in all, after the last retry has also run out.
        // The search screen then hides its progress and starts nothing.
        idle(10000);
        assertEquals("Connect fail.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());

        // A second tap runs the whole cycle again, four more connections for eight in all.
        entries(search).get(0).performClick();
        idle(30500);
        assertEquals(8, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inverter.getAddress())).getBluetoothGatts().size());
        idle(10000);
        // An answer that reaches the last connection after the app gave up must not open the
        // device screen.
        inverter.setAnswering(true);
        shadowOf(lastGatt(inverter)).notifyConnection(inverter.getAddress());
        idle(100);
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void leavingWhileConnectingGivesTheAttemptUp() {
        inverter.setAnswering(false);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        entries(search.get()).get(0).performClick();
        // Pausing while the attempt is pending must drop it: even a connection that then succeeds
        // opens nothing.
        search.pause();
        inverter.setAnswering(true);
        shadowOf(lastGatt(inverter)).notifyConnection(inverter.getAddress());
        idle(100);
        assertNull(shadowOf(search.get()).getNextStartedActivity());

        search.resume();
        // 40 s, longer than the whole retry cycle, pass after resuming with no failure toast. No
        // retry or timeout is left running.
        idle(40000);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void overviewShowsTheReadingsAndThePollingRefreshesThem() {
        DeviceInfoActivity info = connect(inverter).get();
        View page = page(info, OverviewFragment.class);
        // ON_OFF is 1 from the constructor, which shows as power on, with the light and LCD on.
        assertEquals(R.drawable.power_on, image(page, R.id.btn_power));
        assertEquals(R.drawable.light_on, image(page, R.id.light_image));
        assertEquals(R.drawable.lcd_on, shadowOf(page.findViewById(R.id.lcd_background).getBackground()).getCreatedFromResId());
        assertEquals("230.0 V", text(page, R.id.ac_out_text));
        assertEquals("50.0 Hz", text(page, R.id.ac_out_frq));
        assertEquals("500.0 W", text(page, R.id.ac_out_power));
        assertEquals("3.5 A", text(page, R.id.ac_text));
        assertEquals("6.2 A", text(page, R.id.pv_text));
        assertEquals("26.4 V", text(page, R.id.battery_text));
        assertEquals(R.drawable.battery2, image(page, R.id.battery_image));
        assertEquals(R.drawable.led_on, image(page, R.id.inverter_led));
        assertEquals(R.drawable.led_off, image(page, R.id.bypass_led));
        assertEquals(R.drawable.led_on, image(page, R.id.ac_first_led));
        assertEquals(R.drawable.led_off, image(page, R.id.dc_first_led));
        assertEquals(R.drawable.ac_on, image(page, R.id.btn_ac_dc));
        assertEquals(R.drawable.led_on, image(page, R.id.ac_charging_led));
        assertEquals(R.drawable.led_off, image(page, R.id.pv_charging_led));
        // Output status 0 shows as Normal.
        assertEquals(R.drawable.status_g, image(page, R.id.status_image));
        assertEquals("Normal", text(page, R.id.status_text));

        // The next poll brings output status 5, shown as Overload!!, along with 1480 W, 7.5 A of
        // PV current and new status bytes {2, 2, 0, 1}.
        inverter.set(StandInInverter.OUTPUT_DATA, StandInInverter.output(5, 24.1, 228, 9, 49.9, 1480, 99, 15));
        inverter.set(StandInInverter.INPUT_DATA, StandInInverter.input(15, 0, 0, 0, 0, 0, 7.5, 118, 5));
        inverter.set(StandInInverter.STATUS, new byte[]{2, 2, 0, 1});
        idle(3100);
        // Polling in the background never brings the progress indicator back.
        assertEquals(View.GONE, info.findViewById(R.id.progress).getVisibility());
        assertEquals("1480.0 W", text(page, R.id.ac_out_power));
        assertEquals("7.5 A", text(page, R.id.pv_text));
        assertEquals(R.drawable.battery5, image(page, R.id.battery_image));
        assertEquals(R.drawable.status_r, image(page, R.id.status_image));
        assertEquals("Overload!!", text(page, R.id.status_text));
        idle(3000); // the status characteristic is read last and brings no "datachange" of its own
        assertEquals(R.drawable.led_on, image(page, R.id.bypass_led));
        assertEquals(R.drawable.led_on, image(page, R.id.dc_first_led));
        assertEquals(R.drawable.dc_on, image(page, R.id.btn_ac_dc));
        assertEquals(R.drawable.led_on, image(page, R.id.pv_charging_led));
    }

    @Test
    public void powerAndAcDcButtonsSwitchTheInverter() {
        DeviceInfoActivity info = connect(inverter).get();
        View page = page(info, OverviewFragment.class);

        page.findViewById(R.id.btn_power).performClick();
        assertTrue(inverter.writes(StandInInverter.ON_OFF).isEmpty()); // the stand-in's code is 1234, the app's 0000
        // After the refused write, a dialog asks for the device code. Entering the inverter's 1234
        // and confirming writes 2, power off, to ON_OFF.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(2, inverter.get(StandInInverter.ON_OFF)[0]);
        // The button keeps its on image until the next poll reads ON_OFF back. 3000 ms later it
        // shows power off, the LCD goes off and the output voltage is blank.
        assertEquals(R.drawable.power_on, image(page, R.id.btn_power));
        idle(3000);
        assertEquals(R.drawable.power_off, image(page, R.id.btn_power));
        assertEquals(R.drawable.lcd_off, shadowOf(page.findViewById(R.id.lcd_background).getBackground()).getCreatedFromResId());
        assertEquals("", text(page, R.id.ac_out_text));
        assertEquals(View.GONE, info.findViewById(R.id.progress).getVisibility());

        // The AC/DC button writes 2, DC first, to status byte 0. The button image changes only
        // after two polls, as the status read brings no data change of its own.
        page.findViewById(R.id.btn_ac_dc).performClick();
        idle(100);
        assertEquals(2, inverter.get(StandInInverter.STATUS)[0]);
        idle(6000);
        assertEquals(R.drawable.dc_on, image(page, R.id.btn_ac_dc));
        assertEquals(View.GONE, info.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void powerButtonDoesNothingWithoutTheDeviceCode() {
        // Set to null, the code characteristic is not served, so no code can be read. The power
        // tap must write nothing, and ON_OFF stays 1.
        inverter.set(StandInInverter.CODE, null);
        DeviceInfoActivity info = connect(inverter).get();
        page(info, OverviewFragment.class).findViewById(R.id.btn_power).performClick();
        idle(3100);
        assertTrue(inverter.writes(StandInInverter.ON_OFF).isEmpty());
        assertEquals(1, inverter.get(StandInInverter.ON_OFF)[0]);
    }

    @Test
    public void inputAndOutputPagesShowTheirReadings() {
        DeviceInfoActivity info = connect(inverter).get();
        TabLayout tabs = info.findViewById(R.id.tabs);
        // Tab 1 is the input page and tab 2 is the output page.
        assertEquals("Input", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        View input = page(info, InputFragment.class);
        PointerView pointer = input.findViewById(R.id.ac_chart).findViewById(R.id.power_pointer);
        // Clears the pointer's invalidated flag, so the later check shows that the poll redrew it.
        shadowOf(pointer).clearWasInvalidated();
        // These readings differ from the setup only in charge status, now 2, and AC current, now
        // 4.2 A.
        inverter.set(StandInInverter.INPUT_DATA, StandInInverter.input(70, 231.5, 50.1, 2, 4.2, 810, 6.2, 120.4, 4.1));
        idle(3100);
        assertTrue(shadowOf(pointer).wasInvalidated());
        assertEquals("231.5V", text(input, R.id.ac_voltage));
        assertEquals("50.1Hz", text(input, R.id.ac_charge_frq));
        assertEquals("810.0W", text(input, R.id.ac_power));
        assertEquals("120.4V", text(input, R.id.pv_voltage));
        assertEquals("4.1A", text(input, R.id.pv_current));
        assertEquals("163.7W", text(input, R.id.pv_charge_power));
        assertEquals("42", text(input.findViewById(R.id.ac_chart), R.id.charging_percentage));
        assertEquals("Low Battery!!", text(input.findViewById(R.id.pv_chart), R.id.status_text));
        assertEquals(R.drawable.status_o, image(input.findViewById(R.id.ac_chart), R.id.status_level));

        tabs.getTabAt(2).select();
        // Output status 6 at 180.5 V. The output page shows its numbers without units, and status
        // 6 as Low Output Voltage!! with the red-level image.
        inverter.set(StandInInverter.OUTPUT_DATA, StandInInverter.output(6, 26.4, 180.5, 1.5, 49.8, 270, 18, 70));
        idle(3100);
        View output = page(info, OutputFragment.class);
        assertEquals("180.5", text(output, R.id.output_voltage));
        assertEquals("49.8", text(output, R.id.output_frq));
        assertEquals("1.5", text(output, R.id.output_current));
        assertEquals("270.0", text(output.findViewById(R.id.out_chart), R.id.charging_power));
        assertEquals("Low Output Voltage!!", text(output.findViewById(R.id.out_chart), R.id.status_text));
        assertEquals(R.drawable.status_r, image(output.findViewById(R.id.out_chart), R.id.status_level));
    }

    @Test
    public void renameShowsAndKeepsTheNewName() {
        DeviceInfoActivity info = connect(inverter).get();
        // The edit button opens a dialog whose text field takes the new name.
        info.findViewById(R.id.edit_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Garage");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertEquals("Garage", text(info.getWindow().getDecorView(), R.id.device_name));
        // A fresh Device for the same address reads Garage back, so the name outlives the activity
        // and its Device object.
        Device again = new Device(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inverter.getAddress()));
        assertEquals("Garage", again.getName());
    }

    @Test
    public void anInverterThatDropsTheConnectionHasItClosed() {
        DeviceInfoActivity info = connect(inverter).get();
        BluetoothGatt gatt = lastGatt(inverter);
        // When the inverter drops the link, the app closes that connection and shows progress
        // again.
        shadowOf(gatt).notifyDisconnection(inverter.getAddress());
        idle(100);
        assertEquals(View.VISIBLE, info.findViewById(R.id.progress).getVisibility());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void decliningBluetoothIsNotAskedAgainOnTheResumeThatFollows() {
        ActivityController<DeviceInfoActivity> info = connect(inverter);
        info.pause();
        // Bluetooth goes off while the screen is paused, so the resume finds it off and asks the
        // system to enable it.
        bluetooth(false);
        info.resume();
        Intent request = shadowOf(info.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        info.pause();
        // The refusal arrives while paused, as a result does before onResume. The resume right
        // after must not ask again; the next pause and resume does.
        shadowOf(info.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        info.resume();
        assertNull(shadowOf(info.get()).getNextStartedActivity());
        info.pause().resume();
        assertNotNull(shadowOf(info.get()).getNextStartedActivity());
    }

    @Test
    public void backAndHomeDisconnectAndClose() {
        ActivityController<DeviceInfoActivity> info = connect(inverter);
        // The back button and the action bar's home item each finish the screen and close the
        // connection. The second connect makes a new connection, which lastGatt then picks.
        info.get().findViewById(R.id.back).performClick();
        assertTrue(info.get().isFinishing());
        assertTrue(shadowOf(lastGatt(inverter)).isClosed());

        info = connect(inverter);
        assertTrue(info.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(info.get().isFinishing());
        assertTrue(shadowOf(lastGatt(inverter)).isClosed());
    }

    @Test
    public void returningToTheSearchScreenDisconnects() {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        entries(search.get()).get(0).performClick();
        idle(100);
        ActivityController<DeviceInfoActivity> info = next(search, DeviceInfoActivity.class);
        // Follows the order Android uses when going back: the device screen pauses, the search
        // screen restarts and resumes, then the device screen stops and is destroyed.
        info.get().onBackPressed();
        info.pause();
        search.restart().resume();
        info.stop().destroy();
        // After 1000 ms the connection is closed, and the resumed search lists the inverter once,
        // not twice.
        idle(1000);
        assertTrue(shadowOf(lastGatt(inverter)).isClosed());
        assertEquals(1, entries(search.get()).size());
    }

    @Test
    public void leavingTheAppDisconnectsAndReturningReconnectsAndRefreshes() {
        ActivityController<DeviceInfoActivity> info = connect(inverter);
        // Stopping does not close the connection at once: it is still open at 400 ms and closed by
        // 600 ms.
        info.pause().stop();
        idle(400);
        assertFalse(shadowOf(lastGatt(inverter)).isClosed());
        idle(200);
        assertTrue(shadowOf(lastGatt(inverter)).isClosed());

        // The power changes before the return, so 650 W after the first poll proves that the
        // readings were fetched anew.
        inverter.set(StandInInverter.OUTPUT_DATA, StandInInverter.output(0, 26.4, 231, 2.2, 50, 650, 43, 70));
        info.restart().resume();
        // Within 100 ms of the resume, a new connection is open.
        idle(100);
        assertTrue(shadowOf(lastGatt(inverter)).isConnected());
        assertFalse(shadowOf(lastGatt(inverter)).isClosed());
        idle(3000);
        assertEquals(View.GONE, info.get().findViewById(R.id.progress).getVisibility());
        assertEquals("650.0 W", text(page(info.get(), OverviewFragment.class), R.id.ac_out_power));
    }
}
