package com.valvovel.flowmind;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** QR codes only, read with ZXing; null when the frame holds none. */
final class ZxingQrDecoder implements QrDecoder {
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    public String decode(byte[] rgb, int width, int height) {
        // Three bytes (R, G, B) per pixel, folded to one luminance byte with BT.601 weights.
        byte[] luminance = new byte[width * height];
        // rgb must hold at least width * height * 3 bytes, or the loop indexes past its end.
        for (int i = 0, p = 0; i < luminance.length; i++, p += 3) {
            // The weights sum to 256, so the shift keeps 0..255: white (255, 255, 255) gives 255.
            luminance[i] = (byte) (((rgb[p] & 0xFF) * 77 + (rgb[p + 1] & 0xFF) * 150
                    + (rgb[p + 2] & 0xFF) * 29) >> 8);
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                luminance, width, height, 0, 0, width, height, false)));
        try {
            return reader.decode(bitmap).getText();
        } catch (ReaderException none) {
            return null;
        } finally {
            // Runs after success and failure alike, so the shared reader starts clean for the next
            // frame.
            reader.reset();
        }
    }
}
