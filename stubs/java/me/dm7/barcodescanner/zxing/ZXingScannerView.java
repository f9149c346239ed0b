/*
 * Stand-in for the me.dm7 barcode scanner view (a camera view no registry serves here), written
 * from this app's callers only. The camera is the device: startCamera delivers the code whose text
 * the system property "stubs.scanner.code" holds, and nothing when it is unset.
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
        final String code = System.getProperty("stubs.scanner.code");
        if (code == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (running && handler != null) {
                    ResultHandler h = handler;
                    handler = null;
                    h.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
                }
            }
        });
    }

    public void stopCamera() {
        running = false;
    }
}
