package android.barcode;

/** Called by the "barcode" system service for each barcode it decodes. */
oneway interface IBarCodeServiceCallback {
    void onBarCodeReceived(String barcode);
}
