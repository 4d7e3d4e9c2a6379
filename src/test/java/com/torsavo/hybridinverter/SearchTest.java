/*
 * Checks the search screen's list against Bluetooth LE scanning. Entries come from StandInInverter
 * scan results, and scanning follows the screen's resume and pause. With Bluetooth off, the screen
 * asks the system to enable it before it lists anything.
 */
package com.torsavo.hybridinverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.torsavo.hybridinverter.stubs.StandInInverter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class SearchTest extends AppTestBase {
    @Test
    public void listsEachInverterOnceWhileResumed() {
        // Bluetooth goes on first, because each StandInInverter adds its scan result to the
        // adapter's scanner when it is built.
        bluetooth(true);
        new StandInInverter("00:11:22:33:44:01");
        new StandInInverter("00:11:22:33:44:02");
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        assertEquals(2, entries(search.get()).size());
        assertEquals("Hybrid Inverter", ((TextView) entries(search.get()).get(0).findViewById(R.id.device_name)).getText());

        // 25 s spans several scan periods. Scanning has started again, with one active scan, yet
        // each inverter stays listed once.
        idle(25000);
        assertEquals(2, entries(search.get()).size());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());

        // Pausing stops the scan, and no scan comes back while paused.
        search.pause();
        assertTrue(scanner.getActiveScans().isEmpty());
        idle(25000);
        assertTrue(scanner.getActiveScans().isEmpty());

        // The list still holds two entries on resume, even if the new scan reports both inverters
        // again.
        search.resume();
        assertEquals(2, entries(search.get()).size());
    }

    @Test
    public void bluetoothOffAsksTheSystemToEnableIt() {
        bluetooth(false);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(entries(search).isEmpty());

        bluetooth(true);
        // The inverter only appears once Bluetooth is on. The RESULT_OK reply makes the screen
        // scan and list it.
        new StandInInverter("00:11:22:33:44:01");
        shadowOf(search).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, entries(search).size());
    }

    @Test
    public void decliningBluetoothIsNotAskedAgainOnTheResumeThatFollows() {
        bluetooth(false);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(search.get()).getNextStartedActivityForResult();
        // The refusal is delivered while paused, as the system does before resuming.
        search.pause();
        shadowOf(search.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        search.resume();
        assertNull(shadowOf(search.get()).getNextStartedActivityForResult());
        search.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search.get()).getNextStartedActivityForResult().intent.getAction());
    }
}
