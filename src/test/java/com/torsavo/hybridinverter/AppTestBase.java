package com.torsavo.hybridinverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.hybridinverter.service.DeviceDiscoverService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric starts a new Application for each test but keeps the app's static fields: the
 * process-wide singletons are cleared after each test, so that the next Application registers its
 * own lifecycle watcher and discovery starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void clearProcessSingletons() throws Exception {
        Field instance = LifeCycleCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceDiscoverService.mInstance = null;
    }

    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The entries that the search screen lists, each the view that takes the tap. */
    static List<View> entries(Activity search) {
        ViewGroup table = search.findViewById(R.id.device_list);
        List<View> entries = new ArrayList<>();
        for (int row = 0; row < table.getChildCount(); row++) {
            for (int i = 0; i < ((ViewGroup) table.getChildAt(row)).getChildCount(); i++) {
                entries.add(((ViewGroup) table.getChildAt(row)).getChildAt(i));
            }
        }
        return entries;
    }
}
