package com.valvovel.flowmind;

/** Decodes a QR code from a frame of the given size. */
interface QrDecoder {
    /**
     * rgb holds the frame's pixels; width and height give its size in pixels.
     */
    String decode(byte[] rgb, int width, int height);
}
