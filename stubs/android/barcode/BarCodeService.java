package android.barcode;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the platform's "barcode" system service and its scan engine, for the tests and the
 * example only. The labels given at construction lie in front of the reader; each trigger decodes
 * the next one. The host registers it with
 * ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class, service).
 */
public class BarCodeService extends IBarCodeManager.Stub {
    private final Context mContext;
    private final int mType;
    private final LinkedList<String> mLabels;
    private final Map<Byte, Byte> mParameters = new LinkedHashMap<Byte, Byte>();
    private boolean mOpen;
    private byte mTerminator;
    private int mWaitTime;

    /** What the service was handed, for a caller to read back. */
    public final ArrayList<IBarCodeServiceCallback> callbacks = new ArrayList<IBarCodeServiceCallback>();
    public boolean powered = true;
    public boolean aimCodeId;
    public String sentString;
    public String copiedText;
    public boolean pasteEvent;
    public int copyFlags;

    public BarCodeService(Context context, int type, String... labels) {
        mContext = context;
        mType = type;
        mLabels = new LinkedList<String>(Arrays.asList(labels));
    }

    @Override
    public int getCharset() {
        return Settings.System.getInt(mContext.getContentResolver(), "EncodingMode", 0);
    }

    @Override
    public boolean open() {
        mOpen = powered;
        return mOpen;
    }

    @Override
    public int getBarCodeReaderType() {
        return mType;
    }

    @Override
    public boolean close() {
        boolean wasOpen = mOpen;
        mOpen = false;
        return wasOpen;
    }

    @Override
    public void trigger(boolean on) throws android.os.RemoteException {
        if (!on || !mOpen || mLabels.isEmpty()) {
            return;
        }
        String barcode = mLabels.poll();
        if (mTerminator != 0) {
            barcode += (char) mTerminator;
        }
        for (IBarCodeServiceCallback callback : new ArrayList<IBarCodeServiceCallback>(callbacks)) {
            callback.onBarCodeReceived(barcode);
        }
    }

    @Override
    public byte[] transreceive(byte[] cmd) {
        return cmd;
    }

    @Override
    public void addBarCodeListener(IBarCodeServiceCallback listener) {
        callbacks.add(listener);
    }

    @Override
    public void removeBarCodeListener(IBarCodeServiceCallback listener) {
        callbacks.remove(listener);
    }

    @Override
    public void enablePower(boolean enable) {
        powered = enable;
        mOpen &= enable;
    }

    @Override
    public void setBarCodeTerminator(byte terminator) {
        mTerminator = terminator;
    }

    @Override
    public int getBarCodeWaitTime() {
        return mWaitTime;
    }

    @Override
    public int setBarCodeWaitTime(int waitTime) {
        mWaitTime = waitTime;
        return mWaitTime;
    }

    @Override
    public void sendString(String data) {
        sentString = data;
    }

    @Override
    public void copyToClipboard(String text, boolean sendPasteEvent, int terminatorFlags) {
        copiedText = text;
        pasteEvent = sendPasteEvent;
        copyFlags = terminatorFlags;
    }

    @Override
    public boolean enableAIMCodeId(boolean enabled) {
        aimCodeId = enabled;
        return true;
    }

    @Override
    public String getDecoderRevision() {
        return "stand-in 1.0";
    }

    @Override
    public int getAPIVersion() {
        return 1;
    }

    /** Returns the id,value pair of each id asked that is set. */
    @Override
    public byte[] requestParameters(byte[] ids) {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (byte id : ids) {
            if (mParameters.containsKey(id)) {
                pairs.write(id);
                pairs.write(mParameters.get(id));
            }
        }
        return pairs.toByteArray();
    }

    /** Takes id,value pairs and returns the pairs now in force. */
    @Override
    public byte[] setParameters(byte[] pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            mParameters.put(pairs[i], pairs[i + 1]);
        }
        byte[] ids = new byte[mParameters.size()];
        int i = 0;
        for (byte id : mParameters.keySet()) {
            ids[i++] = id;
        }
        return requestParameters(ids);
    }

    @Override
    public boolean setFactoryDefault() {
        mParameters.clear();
        return true;
    }
}
