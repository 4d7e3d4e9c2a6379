package com.torsavo.hybridinverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavo.hybridinverter.service.DeviceDiscoverService;
import com.torsavo.hybridinverter.stubs.StandInInverter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /** Opens the search screen, taps the inverter that it lists and opens the screen that it starts. */
    static ActivityController<DeviceInfoActivity> connect(StandInInverter inverter) {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        entries(search.get()).get(0).performClick();
        idle(100);
        return next(search, DeviceInfoActivity.class);
    }

    /** Starts the activity that the one on screen asked for, pausing and stopping the one on screen. */
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> current, Class<T> type) {
        Intent intent = shadowOf(current.get()).getNextStartedActivity();
        current.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        current.stop();
        return next;
    }

    /** The connection that the app made last to the inverter. */
    static BluetoothGatt lastGatt(StandInInverter inverter) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inverter.getAddress())).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    static View page(DeviceInfoActivity info, Class<? extends Fragment> type) {
        for (Fragment fragment : info.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image view shows, or 0 when it shows none. */
    static int image(View root, int id) {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        boolean none = drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null;
        return none ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
