/*
 * Stands in for the phone's camera under Robolectric: one back camera whose preview, once
 * started, delivers NV21 frames about 30 times a second showing a QR code of a given text
 * (PhoneCamera.show; a blank frame until it is given), and a viewfinder surface that is created when its view is attached, as the window system
 * would. Register both shadows: @Config(shadows = {PhoneCamera.class, PhoneCamera.Viewfinder.class}).
 */
package com.valvovel.stubs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static final long FRAME_MILLIS = 33;
    /** The code in view, one pixel a module with its quiet zone; null for none. */
    private static volatile BitMatrix shown;

    private Handler handler;
    /** Frames delivered so far: the hand holding the phone moves, so the code's size changes. */
    private int frames;

    /** What the camera is pointed at from now on: a QR code of this text, or nothing (null). */
    public static void show(String text) {
        try {
            shown = text == null || text.isEmpty() ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    @Implementation
    protected static int getNumberOfCameras() {
        // This stub always reports one camera, whereas Android reports however many cameras the
        // device has.
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        // Frames reach the looper of the thread that started the preview, as a camera's do.
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        handler.postDelayed(this::deliver, FRAME_MILLIS);
    }

    private void deliver() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        invokePreviewCallback(frame(size.width, size.height, frames++));
        handler.postDelayed(this::deliver, FRAME_MILLIS);
    }

    /**
     * A white NV21 frame with the QR code drawn black at its centre, from half to eight tenths of
     * the frame high as the camera comes nearer and goes back, so that no two frames in a row are
     * alike, as a held camera's are not.
     */
    private static byte[] frame(int width, int height, int index) {
        BitMatrix code = shown;
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 235);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (code == null) {
            return nv21;
        }
        int side = height / 2 + index % 4 * height / 10;
        int modules = code.getWidth();
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x * modules / side, y * modules / side)) {
                    nv21[(top + y) * width + left + x] = 16;
                }
            }
        }
        return nv21;
    }

    /** The viewfinder's surface exists while its view is attached to a window. */
    @Implements(SurfaceView.class)
    public static class Viewfinder extends ShadowSurfaceView {
        @Override
        @Implementation
        protected void onAttachedToWindow() {
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Only surfaceCreated is called here; on Android, surfaceChanged always follows at
                // least once with the surface's format and size.
                callback.surfaceCreated(holder);
            }
        }
    }
}
