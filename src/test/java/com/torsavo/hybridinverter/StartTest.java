/*
 * Checks start-up and log sharing. The launcher intent opens SearchActivity, and the Application
 * is InverterApplication with its lifecycle callbacks registered and its log file created.
 * Logger.sendReport shares that file through a content URI that the receiving app is allowed to
 * read.
 */
package com.torsavo.hybridinverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.torsavo.hybridinverter.utillity.Logger;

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
        // The log file exists before any activity is built, so the Application creates it.
        assertTrue(new File(app.getFilesDir(), "myapp.log").exists());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        Logger.sendReport(activity);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the app's own resolver checks that the file is served under the
        // name myapp.log.
        Cursor shared = app.getContentResolver().query(log, null, null, null, null);
        assertTrue(shared.moveToFirst());
        assertEquals("myapp.log", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        shared.close();
    }
}
