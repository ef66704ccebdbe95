/*
 * Checks the QR round trip. QRScanActivity is fed a camera frame holding a generated code and must
 * finish with that text in the qr extra. MainActivity must then pass the scanned text, an error or
 * a cancel to the page as a qrCodeScanned JavaScript call.
 */
package com.tordeza.master.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {

    /**
     * Starts the scanner from a MainActivity page and hands the given result back to it. It
     * returns the last URL the WebView loaded, which is the JavaScript call made to the page.
     */
    static String pageCallAfter(int resultCode, Intent result) throws Exception {
        MainActivity main = MainActivityTest.start("firma");
        MainActivityTest.page(main, "startQRScan");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), resultCode, result);
        return shadowOf(MainActivityTest.webView(main)).getLastLoadedUrl();
    }

    @Test
    public void scannedCodeGoesBackToPage() throws Exception {
        QRScanActivity scan = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        // The camera is read from the scanner held in the activity field mCodeScanner, so the
        // frame is built at that camera's preview size.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "mCodeScanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("T-42 'x'", BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is width*height luminance bytes plus half as many colour bytes; for
        // example, 640x480 gives 460800 bytes. Only the luminance plane is written: 0 for dark
        // modules and 255 elsewhere.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);

        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("T-42 'x'", shadowOf(scan).getResultIntent().getStringExtra("qr"));
        // The single quotes in the scanned text are escaped with backslashes inside the JavaScript
        // string.
        assertEquals("javascript:qrCodeScanned('ok', 'T-42 \\'x\\'');", pageCallAfter(Activity.RESULT_OK, shadowOf(scan).getResultIntent()));
    }

    @Test
    public void errorAndCancelGoBackToPage() throws Exception {
        assertTrue(
                pageCallAfter(Activity.RESULT_OK, new Intent().putExtra("error", "No camera")).startsWith("javascript:qrCodeScanned('No camera', "));
        // A cancel with no intent gives 'cancelled' and an empty text.
        assertEquals("javascript:qrCodeScanned('cancelled', '');", pageCallAfter(Activity.RESULT_CANCELED, null));
    }
}
