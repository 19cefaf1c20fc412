/*
 * Checks BarCodeManager against a fresh BarCodeService registered before each test. The service's
 * public fields show what the manager passed on. A scan is simulated by calling trigger and then
 * idling the main looper so deliveries run. setUp clears the manager's static cached service by
 * reflection so that each test's new service is the one found. One test plants a binder whose
 * transact always throws, to check the value each call falls back to.
 */
package android.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarCodeManagerTest {
    private Application app;
    private BarCodeService service;
    private BarCodeManager manager;
    private final List<String> received = new ArrayList<String>();
    /**
     * Kept in a field so that addListener and removeListener receive the very same instance.
     */
    private final BarCodeManager.OnBarCodeReceivedListener listener = received::add;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two labels mean at most two barcodes per test; each trigger while open hands out the
        // next one, in order.
        service = new BarCodeService(app, 2, "4006381333931", "HELLO");
        ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class, service);
        // Cleared before the manager is built, so it finds the service registered just above
        // rather than one kept from an earlier test, whose fields the assertions would not see.
        setCachedService(null); // BarCodeManager keeps the first service it finds
        manager = new BarCodeManager(app);
    }

    /**
     * Writes the private static sService field of BarCodeManager, which is why the target passed
     * to set is null. setUp uses it to clear the field, and the dead-service test uses it to plant
     * a failing interface.
     */
    private static void setCachedService(IBarCodeManager cached) throws Exception {
        Field field = BarCodeManager.class.getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, cached);
    }

    /**
     * Calls beyond the service's two labels deliver nothing, so scan(3) gives the same result as
     * scan(2).
     */
    private void scan(int times) {
        for (int i = 0; i < times; i++) {
            manager.trigger(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was ever copied, which lets the empty-text test tell "not copied"
     * from "copied empty".
     */
    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void openLearnsReaderTypeAndCloseCloses() {
        // Null before open, so the type is expected to be learned only when open succeeds; code 2
        // from setUp becomes TYPE_2D_PL3307.
        assertNull(manager.getBarCodeReaderType());
        assertTrue(manager.open());
        assertEquals(BarCodeManager.BCR_TYPE.TYPE_2D_PL3307, manager.getBarCodeReaderType());
        assertTrue(manager.close());
    }

    @Test
    public void scannedBarcodesReachListenerThroughCreatorsLooper() {
        // An anonymous class rather than a lambda, because removeListener(this) must name the
        // listener itself; inside a lambda, this would be the test instance.
        BarCodeManager.OnBarCodeReceivedListener leaving = new BarCodeManager.OnBarCodeReceivedListener() {
            @Override
            public void OnBarCodeReceived(String barCode) {
                manager.removeListener(this); // a listener may leave from inside its callback
            }
        };
        manager.open();
        manager.addListener(listener);
        manager.addListener(leaving);
        // This trigger already hands out the first label, yet nothing may arrive until the looper
        // idles. scan(1) then adds "HELLO", and both arrive in order even though the other
        // listener leaves during the first delivery.
        manager.trigger(true);
        assertTrue(received.isEmpty());
        scan(1);
        assertEquals(Arrays.asList("4006381333931", "HELLO"), received);
    }

    @Test
    public void charsetIsStoredInSettingAndReadBack() throws Exception {
        assertTrue(manager.setCharset(BarCodeManager.CharsetType.UTF8));
        // UTF8 is expected to be stored as 1. The service's getCharset reads the same key with
        // default 0, so the read-back passes only if the manager wrote it there.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "EncodingMode"));
        assertEquals(BarCodeManager.CharsetType.UTF8, manager.getCharset());
    }

    @Test
    public void transreceiveReturnsReply() {
        // The service's transreceive returns the command array itself, so the reply matches byte
        // for byte.
        byte[] cmd = {0x16, 0x4d, 0x0d};
        assertArrayEquals(cmd, manager.transreceive(cmd));
    }

    @Test
    public void powerOffKeepsReaderFromOpening() {
        // With power off, the service's open reports false, and the reader type stays null because
        // no open succeeded.
        manager.enablePower(false);
        assertFalse(manager.open());
        assertNull(manager.getBarCodeReaderType());
        manager.enablePower(true);
        assertTrue(manager.open());
    }

    @Test
    public void terminatorFollowsEachBarcode() {
        // The service appends a nonzero terminator as a char to each label, so "HELLO" becomes
        // "HELLO\r"; a zero terminator appends nothing.
        manager.setBarCodeTerminator((byte) '\r');
        manager.open();
        manager.addListener(listener);
        scan(2);
        assertEquals(Arrays.asList("4006381333931\r", "HELLO\r"), received);
    }

    @Test
    public void waitTimeIsSetAndRead() {
        assertEquals(300, manager.setBarCodeWaitTime(300));
        assertEquals(300, manager.getBarCodeWaitTime());
    }

    @Test
    public void focusViewGetsPasteBroadcastForRegisteredReceivers() {
        // The broadcast is expected to carry the text as the "text" extra and the registered-only
        // flag, so only receivers registered at runtime get it.
        assertTrue(manager.setBarCodeToFocusView("HELLO"));
        Intent paste = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.textview.action.paste", paste.getAction());
        assertEquals("HELLO", paste.getStringExtra("text"));
        assertTrue((paste.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0);
    }

    @Test
    public void sendStringHandsDataToService() {
        manager.sendString("typed");
        assertEquals("typed", service.sentString);
    }

    @Test
    public void copyToClipboardDropsTrailingEnterAndFlagsIt() {
        // The clipboard gets the text without its trailing "\r", while the service gets the full
        // text, the paste flag, and flag 0x01 for the dropped Enter; a trailing tab instead gives
        // 0x02, as below.
        manager.copyToClipboard("1234\r", true);
        assertEquals("1234", clip());
        assertEquals("1234\r", service.copiedText);
        assertTrue(service.pasteEvent);
        assertEquals(0x01, service.copyFlags);
    }

    @Test
    public void aimCodeIdIsSwitched() {
        assertTrue(manager.enableAIMCodeId(true));
        assertTrue(service.aimCodeId);
    }

    @Test
    public void decoderFactsComeFromService() {
        assertEquals(service.getDecoderRevision(), manager.getDecoderRevision());
        assertEquals(service.getAPIVersion(), manager.getAPIVersion());
    }

    @Test
    public void parametersAreSetRequestedAndReset() {
        // The pairs are id,value, that is 1→5 and 2→7, and the reply lists every pair in force.
        // Requesting ids 2 and 3 returns only 2,7 because 3 was never set. After the factory reset
        // nothing is set, so the reply is empty.
        assertArrayEquals(new byte[] {1, 5, 2, 7}, manager.setParameters(new byte[] {1, 5, 2, 7}));
        assertArrayEquals(new byte[] {2, 7}, manager.requestParameters(new byte[] {2, 3}));
        assertTrue(manager.setFactoryDefault());
        assertArrayEquals(new byte[0], manager.requestParameters(new byte[] {1, 2}));
    }

    @Test
    public void unknownCodesMapToGB18030AndNoReaderType() {
        assertEquals(BarCodeManager.CharsetType.GB18030, BarCodeManager.CharsetType.fromInteger(2));
        // Code 2 gives a reader type, so a null here shows that 3 has none.
        assertNull(BarCodeManager.BCR_TYPE.fromInteger(3));
    }

    @Test
    public void oneServiceCallbackServesAllListenersOnce() {
        BarCodeManager.OnBarCodeReceivedListener other = received::add;
        manager.open();
        manager.addListener(listener);
        manager.addListener(listener);
        manager.addListener(other);
        assertEquals(1, service.callbacks.size());
        scan(1);
        assertEquals(Arrays.asList("4006381333931", "4006381333931"), received);
        manager.removeListener(listener);
        assertEquals(1, service.callbacks.size());
        manager.removeListener(other);
        assertTrue(service.callbacks.isEmpty());
    }

    @Test
    public void nullListenerIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> manager.addListener(null));
        assertThrows(IllegalArgumentException.class, () -> manager.removeListener(null));
    }

    @Test
    public void copyToClipboardKeepsLoneEnterAndIgnoresEmptyText() {
        // Empty text is expected to reach neither the clipboard nor the service. A lone "\r" is
        // kept whole with flags 0, since stripping it would leave nothing, while "12\t" loses its
        // tab and reports 0x02.
        manager.copyToClipboard("", false);
        assertNull(clip());
        assertNull(service.copiedText);
        manager.copyToClipboard("\r", false);
        assertEquals("\r", clip());
        assertEquals(0, service.copyFlags);
        manager.copyToClipboard("12\t", false);
        assertEquals("12", clip());
        assertEquals(0x02, service.copyFlags);
    }

    @Test
    public void emptyTextIsNotSent() {
        // Empty text is not passed on. The focus-view call returns false for both empty and null
        // and sends no broadcast.
        manager.sendString("");
        assertNull(service.sentString);
        assertFalse(manager.setBarCodeToFocusView(""));
        assertFalse(manager.setBarCodeToFocusView(null));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void deadServiceGivesFalseZeroOrNull() throws Exception {
        // A dynamic proxy over IBinder; its queryLocalInterface returns null, so Stub.asInterface
        // wraps it in a remote proxy whose every call goes through transact and fails with
        // DeadObjectException.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transact")) {
                        throw new DeadObjectException();
                    }
                    return null;
                });
        setCachedService(IBarCodeManager.Stub.asInterface(dead));
        // Each call is expected to absorb the failure: false for booleans, 0 for ints, null for
        // objects, and GB18030 for the charset.
        assertFalse(manager.open());
        assertNull(manager.getBarCodeReaderType());
        assertFalse(manager.close());
        assertEquals(BarCodeManager.CharsetType.GB18030, manager.getCharset());
        assertNull(manager.transreceive(new byte[] {1}));
        assertEquals(0, manager.setBarCodeWaitTime(300));
        assertEquals(0, manager.getBarCodeWaitTime());
        assertFalse(manager.enableAIMCodeId(true));
        assertNull(manager.getDecoderRevision());
        assertEquals(0, manager.getAPIVersion());
        assertNull(manager.setParameters(new byte[] {1, 5}));
        assertNull(manager.requestParameters(new byte[] {1}));
        assertFalse(manager.setFactoryDefault());
        // These calls return nothing; the test only requires that none of them throws.
        manager.trigger(true);
        manager.enablePower(false);
        manager.setBarCodeTerminator((byte) '\r');
        manager.addListener(listener);
        manager.removeListener(listener);
    }
}
