/*
 * Stand-in for the me.dm7 barcode scanner view (a camera view no registry serves here), written
 * from this app's callers only. The camera is the device: startCamera delivers the code whose text
 * the system property "stubs.scanner.code" holds, and nothing when it is unset; after a result it
 * reads nothing until resumeCameraPreview, which reads the code then in front of it a second later.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler handler;
    private boolean running;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    public void startCamera() {
        running = true;
        lit(0);
    }

    public void resumeCameraPreview(ResultHandler handler) {
        this.handler = handler;
        lit(1000);
    }

    private void lit(long delai) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the property once per start or resume, so a code set later is never
                // delivered; the library decodes each preview frame until one succeeds.
                String code = System.getProperty("stubs.scanner.code");
                if (code != null && running && handler != null) {
                    ResultHandler h = handler;
                    handler = null;
                    h.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
                }
            }
        }, delai);
    }

    public void stopCamera() {
        running = false;
    }
}
