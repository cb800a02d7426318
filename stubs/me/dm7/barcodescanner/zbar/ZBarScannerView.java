/*
 * Stand-in for the barcode scanner library's camera view (the camera and its native decoder are a
 * device that can't be had here): a plain view that, while started, hands each decoded Result to
 * its handler.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * What the decoder does on a scan: one result per start, then the camera waits for the next
     * startCamera().
     */
    public void decoded(String contents) {
        if (cameraStarted && resultHandler != null) {
            cameraStarted = false;
            resultHandler.handleResult(new Result(contents));
        }
    }
}
