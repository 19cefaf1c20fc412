/*
 * Wraps the system "barcode" binder service for apps: most methods forward one call to a lazily
 * fetched, process-wide service proxy and turn a RemoteException into a default result such as
 * false, 0 or null. Scan results come back through a single service callback, which is registered
 * when the first listener is added and dropped when the last one is removed. The callback posts
 * each barcode to a Handler, which then calls every app listener on the thread that created this
 * manager. The reader type is cached only after open() succeeds. The clipboard and paste features
 * do local work before contacting the service, or instead of it.
 */
package android.barcode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class BarCodeManager {
    private static final String TAG = "BarCodeManager";
    private static final boolean DEBUG_BARCODE = true;
    private static final String BARCODE_CHINESE_CHARSET = "EncodingMode";
    private static final String ACTION_PASTE = "android.textview.action.paste";
    /**
     * Shared by all instances in the process and kept once fetched.
     */
    private static IBarCodeManager sService;

    public enum CharsetType {
        GB18030,
        UTF8,
        CHARSET_MAX;

        /**
         * Unknown values, including CHARSET_MAX's ordinal 2, fall back to GB18030 rather than
         * null, unlike BCR_TYPE.fromInteger.
         */
        public static CharsetType fromInteger(int x) {
            switch(x) {
                case 0:
                    return GB18030;
                case 1:
                    return UTF8;
            }
            return GB18030;
        }
    }

    static IBarCodeManager getService() {
        // A null lookup is not cached, so while no service is registered under "barcode" each
        // later call looks it up again.
        if (sService == null) {
            sService = IBarCodeManager.Stub.asInterface(ServiceManager.getService("barcode"));
        }
        return sService;
    }

    private final Context mContext;
    /**
     * Null until open() succeeds; after that it holds the type the service reports, which is null
     * for codes outside 0 to 2.
     */
    private BCR_TYPE mBcrType;
    private final ArrayList<OnBarCodeReceivedListener> mListeners = new ArrayList<OnBarCodeReceivedListener>();
    private static final int MSG_BARCODE_RECEIVED = 1;
    /**
     * Runs on a binder thread, so it only hands the barcode to mHandler instead of touching
     * mListeners directly.
     */
    private final IBarCodeServiceCallback.Stub mServiceListener = new IBarCodeServiceCallback.Stub() {
        @Override
        public void onBarCodeReceived(String barcode) {
            Message msg = Message.obtain();
            msg.what = MSG_BARCODE_RECEIVED;
            msg.obj = barcode;
            mHandler.sendMessage(msg); 
        }
    };

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this manager, and listener callbacks run on that thread; that thread must have a Looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_BARCODE_RECEIVED:
                    String barCode = (String)(msg.obj);
                    // Iterates a copy so that a listener can add or remove listeners during its
                    // callback without a ConcurrentModificationException.
                    for (OnBarCodeReceivedListener l : new ArrayList<OnBarCodeReceivedListener>(mListeners)) {
                        l.OnBarCodeReceived(barCode);
                    }
                    break;
            }
        }
    };

    public BarCodeManager(Context context) {
        mContext = context;
    }

    /** this method configures the Chinese char set 
     * by storing it in the system settings
     */
    public boolean setCharset(CharsetType type) {
        try {
            // Stores the enum ordinal, 0 for GB18030 and 1 for UTF8, in system settings directly,
            // while getCharset reads the value back through the service; any exception is logged
            // and reported as false.
            Settings.System.putInt(mContext.getContentResolver(), BARCODE_CHINESE_CHARSET, type.ordinal());
            Log.d(TAG, "OK --> Set Charset: " + type.name());
            return true;
        } catch (Exception e) {
            Log.d(TAG, "\"" + type.name() + "\" cant change: " +  e.getMessage());
        }
        return false;
    }

    /* read barcode charset setting, GB18030 on failure */
    public CharsetType getCharset() {
        CharsetType rslt = CharsetType.GB18030;
        try {
            rslt = CharsetType.fromInteger(getService().getCharset());
        } catch (RemoteException e) {
             Log.d(TAG, "getCharset: " + e.getMessage());
        } catch (Exception e) {
             Log.d(TAG, "getCharset: " + e.getMessage());
        }
        return rslt;
    }

    public boolean open() {
        boolean rslt = false;
        try {
            // Only a successful open refreshes mBcrType; on failure or exception the previously
            // cached type is kept.
            rslt = getService().open();
            if (rslt) {
                // update type 
                mBcrType = BCR_TYPE.fromInteger(getService().getBarCodeReaderType());
                Log.d(TAG, "bcr type = " + mBcrType);
            }
        } catch (RemoteException e) {
        } catch (Exception e) {
            Log.d(TAG, "ex: " + e.getMessage());
        }
        return rslt;
    }

    public boolean close() {
        try {
            return getService().close();
        } catch (RemoteException e) {
        }
        return false;
    }

    public void trigger(boolean on) {
        try {
            getService().trigger(on);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns the type cached by the last successful open() without asking the service.
     */
    public BCR_TYPE getBarCodeReaderType() {
        return mBcrType;
    }

    /**
     * Passes raw command bytes to the service and returns its reply, or null if the remote call
     * fails.
     */
    public byte[] transreceive(byte[] cmd) {
        try {
            return getService().transreceive(cmd);
        } catch (RemoteException e) {
        }
        return null;
    }

    public void addListener(OnBarCodeReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // Duplicates are ignored, and the service callback is registered only on the change from
        // zero to one listener, so the service sees one callback per manager however many
        // listeners there are.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            if (mListeners.size() == 1) {
                try {
                    getService().addBarCodeListener(mServiceListener);
                } catch (NullPointerException e) {
                    mListeners.remove(listener); // no service yet: the next addListener tries again
                } catch (RemoteException e) {
                }
            }
        }
    }

    public void removeListener(OnBarCodeReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        mListeners.remove(listener);
        // Unregisters whenever the list ends up empty, including when the listener was absent and
        // the list was already empty.
        if (mListeners.isEmpty()) {
            try {
                getService().removeBarCodeListener(mServiceListener);
            } catch (NullPointerException e) {
            } catch (RemoteException e) {
            }
        }
    }

    public interface OnBarCodeReceivedListener {
        void OnBarCodeReceived(String barCode);
    } 

    public enum BCR_TYPE {
        TYPE_UNKNOWN,
        TYPE_1D_SE955,
        TYPE_2D_PL3307;

        public static BCR_TYPE fromInteger(int x) {
            switch(x) {
                case 0:
                    return TYPE_UNKNOWN;
                case 1:
                    return TYPE_1D_SE955;
                case 2:
                    return TYPE_2D_PL3307;
            }
            // Codes other than 0, 1 and 2 give null, not TYPE_UNKNOWN.
            return null;
        }
    }

    public void enablePower(boolean enable) {
        try {
            getService().enablePower(enable);
        } catch (RemoteException e) {
        }
    }

    public void setBarCodeTerminator(byte terminator) {
        try {
            getService().setBarCodeTerminator(terminator);
        } catch (RemoteException e) {
        }
    }

    public int getBarCodeWaitTime() {
        try {
            return getService().getBarCodeWaitTime();
        } catch (RemoteException e) {
        }
        // A failed remote call yields 0, which callers cannot tell apart from a reported wait time
        // of 0.
        return 0;
    }

    public int setBarCodeWaitTime(int waitTime) {
        try {
            return getService().setBarCodeWaitTime(waitTime);
        } catch (RemoteException e) {
        }
        return 0;
    }

    public boolean setBarCodeToFocusView(String barcode) {
        try {
            // The result only says whether the paste broadcast was sent, not whether any view
            // accepted the text.
            if (injectText(barcode))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /* emulate HID api: hands a non-empty string over to the service */
    public void sendString(String data) {
        try {
            // Null or empty strings are dropped locally; catching Exception also absorbs the
            // NullPointerException thrown when getService() returns null.
            if (data != null && !data.isEmpty()) {
                // handover to service
                getService().sendString(data);
            }
        } catch (Exception e) {
        }
    }

    /* feature - emulate copy text to clipboard 
     * a trailing '\r' or '\t' is stripped from the clip text
     * (only if the text is longer than one char) and reported
     * to the service as flag 0x01 ('\r') or 0x02 ('\t');
     * the service gets the original text
    */
    public void copyToClipboard(String barcodeText, boolean sendPasteEvent) {
        try {
            if (barcodeText == null || barcodeText.isEmpty()) {
                return;
            }

            ClipboardManager myClipboard;
            myClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            /* reformat barcode */
            int terminatorFlags = 0;
            String clipText;
            char ch;
            int lastIndx = barcodeText.length()-1;
            boolean checkTab = false;
            boolean checkEnter = false;
            
            // The last char can be either tab or CR but not both, so terminatorFlags ends up 0, 0x01 or
            // 0x02. Example: "1234\r" puts "1234" on the clipboard and sends flag 0x01. A lone
            // "\r" is copied unchanged with flag 0.
            ch = barcodeText.charAt(lastIndx);
            checkTab = (ch == '\t');
            checkEnter = (ch == '\r');

            if ((lastIndx >= 1) && (checkTab || checkEnter)) {
                clipText = barcodeText.substring(0,lastIndx);
                if (checkEnter)
                    terminatorFlags |= 0x01;
                if (checkTab)
                    terminatorFlags |= 0x02;
            }
            else {
                clipText = barcodeText;
            }
            ClipData myClip = ClipData.newPlainText("text", clipText);
            // The clipboard is set locally in the caller's process before the service is asked, so
            // the clip stays even if the service call fails.
            myClipboard.setPrimaryClip(myClip);

            /* asking service */
            getService().copyToClipboard(barcodeText, sendPasteEvent, terminatorFlags);
        } catch (Exception e) {
        }
    }

    /*
     * feature - emulate inject string to focused view by pasting
     */
    private boolean injectText(String data) {
        try {
            if (data == null || data.isEmpty())
                return false;
            Intent pasteIntent = new Intent(ACTION_PASTE);
            pasteIntent.putExtra("text", data);
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
            // receivers declared in a manifest never get this paste request.
            pasteIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendBroadcast(pasteIntent);
            return true;
        } catch (Exception e) {
            if (DEBUG_BARCODE)
                Log.d(TAG, "ex: " +  e.getMessage());
        }
        return false;
    }

    public boolean enableAIMCodeId(boolean enabled) {
        try {
            return getService().enableAIMCodeId(enabled);
        } catch (RemoteException e) { }
        return false;
    }

    public String getDecoderRevision() {
        try {
            return getService().getDecoderRevision();
        } catch (RemoteException e) { }
        return null;
    }

    public int getAPIVersion() {
        try {
            return getService().getAPIVersion();
        } catch (RemoteException e) { }
        return 0;
    }

    public byte[] requestParameters(byte[] parameter) {
        try {
            // The byte array is not interpreted here; it goes to the service as is, and null is
            // returned if the call fails.
            return getService().requestParameters(parameter);
        } catch (RemoteException e) { }
        return null;
    }

    public byte[] setParameters(byte[] parameter) {
        try {
            return getService().setParameters(parameter);
        } catch (RemoteException e) { }
        return null;
    }

    public boolean setFactoryDefault() {
        try {
            // Returns false both when the service reports failure and when the remote call throws.
            return getService().setFactoryDefault();
        } catch (RemoteException e) { }
        return false;
    }
}
