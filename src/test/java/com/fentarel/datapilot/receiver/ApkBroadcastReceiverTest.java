/*
 * Checks that a package-replaced broadcast deletes datapilot.apk from the app's external DataPilot
 * folder while package-added leaves it in place. A later replace with no file present must still
 * run without error.
 */
package com.fentarel.datapilot.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkBroadcastReceiverTest {

    private static void send(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        // Robolectric queues broadcast delivery on the main looper; idling it runs the receivers
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyReplacedDeletesTheDownloadedApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getExternalFilesDir("DataPilot"), "datapilot.apk");
        // createNewFile is true only when it made a new file, so the test starts from a file it
        // created itself.
        assertTrue(apk.createNewFile());

        send(context, Intent.ACTION_PACKAGE_ADDED);
        assertTrue(apk.exists());

        send(context, Intent.ACTION_PACKAGE_REPLACED);
        assertFalse(apk.exists());

        // A second replace finds no file, and that is no error.
        send(context, Intent.ACTION_PACKAGE_REPLACED);
    }
}
