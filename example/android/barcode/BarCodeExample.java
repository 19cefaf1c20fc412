/*
 * Runs BarCodeManager the way an app would under Robolectric, with a BarCodeService registered as
 * the "barcode" binder service before the manager is built. It opens the reader, prints the reader
 * type and decoder revision, then triggers once per label. Next it idles the main looper so the
 * queued deliveries print, and finally removes the listener and closes.
 */
package android.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * BarCodeManager at work, as an app drives it, with Robolectric as the Android host and the
 * stand-in service from stubs/ reading the labels given as -Dlabels=A,B,...
 * Run: mvn -q test -Dtest=BarCodeExample -Dlabels=4006381333931,HELLO
 */
@RunWith(RobolectricTestRunner.class)
public class BarCodeExample {
    @Test
    public void scan() {
        // the host's part: the "barcode" service with the labels in front of its reader
        Context context = RuntimeEnvironment.getApplication();
        // With no property, the default "" splits into one empty label, so the loop below still
        // triggers once and the service hands out an empty string.
        String[] labels = System.getProperty("labels", "").split(",");
        // Type 2 is the reader code the tests expect to map to TYPE_2D_PL3307. The registration
        // has to come first so the manager built below can find the service.
        ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class,
                new BarCodeService(context, 2, labels));

        // the app's part, on the main thread
        BarCodeManager manager = new BarCodeManager(context);
        System.out.println("open: " + manager.open());
        System.out.println("reader: " + manager.getBarCodeReaderType());
        System.out.println("decoder: " + manager.getDecoderRevision());
        BarCodeManager.OnBarCodeReceivedListener listener = barCode -> System.out.println("received: " + barCode);
        manager.addListener(listener);
        // The service decodes the next label on each trigger while open and returns silently once
        // its labels run out, so one trigger per label prints every label.
        for (int i = 0; i < labels.length; i++) {
            manager.trigger(true);
        }
        // The tests expect deliveries to reach listeners only when the main looper runs, so the
        // "received:" lines appear here, after all triggers.
        shadowOf(Looper.getMainLooper()).idle();
        manager.removeListener(listener);
        System.out.println("close: " + manager.close());
    }
}
