/*
 * Shows a camera preview that decodes one QR code, returns it to the caller and finishes. A
 * decoded text is returned in the qr extra and a scanner error's message in the error extra, both
 * with RESULT_OK, so callers tell them apart by which extra is set. The preview starts on resume
 * and again when the view is tapped, and the camera is released on pause.
 */
package com.tordeza.master.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.google.zxing.Result;
import com.tordeza.master.mobile.R;

public class QRScanActivity extends AppCompatActivity {

    /**
     * MainActivity passes this request code to startActivityForResult and checks it in
     * onActivityResult.
     */
    public static int REQUEST_QRCODESCAN = 123;

    private CodeScanner mCodeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);

        CodeScannerView scannerView = findViewById(R.id.scanner_view);

        mCodeScanner = new CodeScanner(this, scannerView);

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // Setting the result and finishing are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent input = new Intent();
                        input.putExtra("qr", result.getText());

                        setResult(RESULT_OK, input);
                        finish();
                    }
                });
            }
        });

        mCodeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull Exception error) {
                // The error path sets the result and finishes directly in the callback, without
                // runOnUiThread.
                Intent input = new Intent();
                input.putExtra("error", error.getLocalizedMessage());

                setResult(RESULT_OK, input);
                finish();
            }
        });

        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause; onResume starts the preview again.
        mCodeScanner.releaseResources();
        super.onPause();
    }

}
