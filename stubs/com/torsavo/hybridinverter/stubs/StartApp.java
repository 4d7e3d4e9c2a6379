/*
 * The app's start here: Robolectric hosts the app, Bluetooth is on, one stand-in inverter is in
 * range, the launcher activity named in the manifest starts, the main looper runs through a few
 * seconds of discovery, and what the search screen lists is printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
package com.torsavo.hybridinverter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavo.hybridinverter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInInverter inverter = new StandInInverter("00:11:22:33:44:55");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Stand-in inverter in range at " + inverter.getAddress());
        System.out.println(activity.getClass().getSimpleName() + " lists:");
        print(activity.findViewById(R.id.device_list));
    }

    private static void print(View view) {
        if (view.getId() == R.id.device_name) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
