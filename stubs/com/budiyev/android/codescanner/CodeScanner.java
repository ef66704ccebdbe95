// Stand-in for the code scanner library, which is not served: startPreview() opens the device camera
// and decodes its preview frames (NV21, luminance first) with zxing until one holds a code.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;

    /**
     * Both arguments are ignored in this stub, so nothing is shown in the view, unlike the
     * library, whose scanner draws the camera preview into the given view.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void startPreview() {
        if (camera != null)
            return;
        try {
            camera = Camera.open();
            if (camera == null)
                throw new RuntimeException("No camera");
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    try {
                        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                                new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
                        frameCamera.setPreviewCallback(null);
                        if (decodeCallback != null)
                            decodeCallback.onDecoded(result);
                    } catch (NotFoundException e) {
                        // no code in this frame
                    }
                }
            });
            camera.startPreview();
        } catch (RuntimeException e) {
            releaseResources();
            if (errorCallback != null)
                errorCallback.onError(e);
        }
    }

    public void releaseResources() {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
