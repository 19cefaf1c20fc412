package android.barcode;

import android.barcode.IBarCodeServiceCallback;

/** Binder interface of the platform's "barcode" system service. */
interface IBarCodeManager {
    int getCharset();
    boolean open();
    int getBarCodeReaderType();
    boolean close();
    void trigger(boolean on);
    byte[] transreceive(in byte[] cmd);
    void addBarCodeListener(IBarCodeServiceCallback listener);
    void removeBarCodeListener(IBarCodeServiceCallback listener);
    void enablePower(boolean enable);
    void setBarCodeTerminator(byte terminator);
    int getBarCodeWaitTime();
    int setBarCodeWaitTime(int waitTime);
    void sendString(String data);
    void copyToClipboard(String text, boolean sendPasteEvent, int terminatorFlags);
    boolean enableAIMCodeId(boolean enabled);
    String getDecoderRevision();
    int getAPIVersion();
    byte[] requestParameters(in byte[] parameter);
    byte[] setParameters(in byte[] parameter);
    boolean setFactoryDefault();
}
