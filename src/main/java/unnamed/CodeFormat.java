/*
 * Names the two kinds of code a scan result can record: QR codes and barcodes.
 */
package unnamed;

public enum CodeFormat {
    QRCODE, BARCODE
}
