package com.valvovel.flowmind;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the back camera's preview and hands each preview frame to a QrDecoder until one holds a
 * QR code; its text goes to Capabilities and the result is RESULT_OK. A failure returns
 * RESULT_CANCELED with the reason in EXTRA_FAILURE.
 */
public final class QrScanActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Intent extra key under which fail passes its reason back to the caller.
     */
    static final String EXTRA_FAILURE = "failure";
    private static final int REQUEST_CAMERA = 1;

    private final QrDecoder decoder = new ZxingQrDecoder();
    private SurfaceHolder surface;
    private Camera camera;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        // Without permission the request goes out here, and every open call returns early until it
        // is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // Granted: onResume, which follows the permission dialog, opens the camera.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty results array, as with a dismissed dialog, is treated as a denial.
            fail("没有相机权限，无法扫码，可以输入文字码");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // open is called both here and from surfaceCreated. Whichever comes second finds both
        // conditions met, and the camera != null guard prevents a second open.
        open();
    }

    @Override
    protected void onPause() {
        // The camera is shared with other apps: held only while this screen is in front.
        release();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a later open cannot use a destroyed holder.
        surface = null;
        release();
    }

    /** Starts the preview once the surface exists and the permission is held. */
    private void open() {
        if (camera != null || surface == null || isFinishing()
                || checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera id 0 is used here and in displayOrientation, so the rotation is computed for
            // the camera that was actually opened.
            camera = Camera.open(0);
            camera.setDisplayOrientation(displayOrientation());
            // The camera's default preview size. Frames have these dimensions, and rgb and the
            // decoder rely on them matching.
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setPreviewDisplay(surface);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception exception) {
            // Frees whatever part of the camera was already opened before finishing.
            release();
            fail("无法打开相机，可以输入文字码");
        }
    }

    /** The preview's rotation for the back camera so the viewfinder stands as the screen does. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90
                : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        // A back camera mounted at 90 gives (90 - 0 + 360) % 360 = 90 in portrait; at ROTATION_90
        // the result is 0.
        return (info.orientation - degrees + 360) % 360;
    }

    private void release() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames arrive on the main thread in the preview's default NV21 format; decoding there is
     * acceptable because the viewfinder draws on its own surface.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera unused) {
        // Drops frames already queued when the camera was released.
        if (camera == null || data == null) {
            return;
        }
        String text = decoder.decode(rgb(data, width, height), width, height);
        if (text != null) {
            // Released first so no further frame is decoded, and the text is handed to
            // Capabilities once.
            release();
            Capabilities.scanned(text);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void fail(String reason) {
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_FAILURE, reason));
        finish();
    }

    /**
     * NV21 (a full-size Y plane, then V and U interleaved at half size both ways) to three bytes
     * per pixel, R, G, B, by the full-range BT.601 equations.
     */
    static byte[] rgb(byte[] nv21, int width, int height) {
        // At 640x480 the input is 307,200 Y bytes plus 153,600 VU bytes, and the output is 921,600
        // bytes.
        byte[] out = new byte[width * height * 3];
        int frame = width * height;
        for (int y = 0, p = 0; y < height; y++) {
            // Each chroma row serves two image rows, hence y >> 1.
            int row = frame + (y >> 1) * width;
            for (int x = 0; x < width; x++, p += 3) {
                int lum = nv21[y * width + x] & 0xFF;
                // x & ~1 gives the pixel pair the same chroma sample; NV21 stores V before U.
                int v = (nv21[row + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[row + (x & ~1) + 1] & 0xFF) - 128;
                // Coefficients are scaled by 256: 359 ≈ 1.402, 88 ≈ 0.344, 183 ≈ 0.714, 454 ≈
                // 1.772. With lum 100 and v 50, red is 100 + 70 = 170.
                out[p] = clamp(lum + (359 * v >> 8));
                out[p + 1] = clamp(lum - ((88 * u + 183 * v) >> 8));
                out[p + 2] = clamp(lum + (454 * u >> 8));
            }
        }
        return out;
    }

    private static byte clamp(int value) {
        // Clamped before narrowing, so 300 becomes 255 instead of wrapping to 44.
        return (byte) Math.max(0, Math.min(255, value));
    }
}
