/*
 * Encodes text into a square QR module grid with ZXing at error correction level M and answers
 * whether a given module is dark.
 */
package de.ralnetix.app;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** QR-Code als Modulraster (ZXing), ohne Ruhezone – die rechnet QrView selbst dazu. */
final class QrCode {
    /** Module je Seite. */
    final int size;
    private final ByteMatrix m;

    private QrCode(ByteMatrix m) {
        this.m = m;
        size = m.getWidth();
    }

    static QrCode encode(String text) {
        try {
            return new QrCode(Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix());
        } catch (WriterException e) {
            // Encoder failures become an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    boolean dark(int x, int y) {
        // A cell value of 1 marks a dark module.
        return m.get(x, y) == 1;
    }
}
