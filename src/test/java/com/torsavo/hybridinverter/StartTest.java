package com.torsavo.hybridinverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensSearchScreenUnderInverterApplication() {
        bluetooth(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        assertEquals(SearchActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof InverterApplication);
        assertNotNull(LifeCycleCallbacks.get());
        assertTrue(new File(app.getFilesDir(), "myapp.log").exists());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
