/*
 * Runs a camera scan for a vehicle identification number and hands the result back to the activity
 * that started it. onCreate builds a full-screen frame holding a ZBar scanner view and a text
 * hint. onResume registers this activity as the result handler and starts the camera, and onPause
 * stops it, so the camera is held only while the screen is in front. Each decoded barcode arrives
 * in handleResult. It strips a leading "I" and checks the text with StringUtils.isValidVIN. On a
 * failed check scanning resumes; on a pass it plays a sound, shows a message and finishes with
 * RESULT_OK.
 */
package com.vallenix.merchant;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class VinBarcodeScannerActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        // Only these three linear formats are given to the decoder, so other barcode types never
        // reach handleResult.
        List<BarcodeFormat> zbarFormats = new ArrayList<BarcodeFormat>();
        zbarFormats.add(BarcodeFormat.CODE39);
        zbarFormats.add(BarcodeFormat.CODE128);
        zbarFormats.add(BarcodeFormat.DATABAR);
        mScannerView.setFormats(zbarFormats);
        mScannerView.setAutoFocus(true);
        container.addView(mScannerView);

        TextView textView = new TextView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // This keeps the hint centred over the top of the camera preview.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Padding is in pixels: 20 on the sides and bottom, and 50 on top, which pushes the hint
        // down from the edge of the preview.
        textView.setPadding(20, 50, 20, 20);
        textView.setText("请尽量在光线好的条件下拍摄，如遇反光的情况有可能影响识别");
        textView.setLayoutParams(layoutParams);

        container.addView(textView);
        setContentView(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        String contents = rawResult.getContents();
        // A leading capital "I" is dropped before validation, so "IABC" is checked and returned as
        // "ABC"; a lowercase "i" is kept.
        if(contents.startsWith("I")){
            contents = contents.substring(1);
        }

        if(!StringUtils.isValidVIN(contents)){
            // An invalid scan hands the view its result handler back, so scanning continues and
            // the activity stays open.
            mScannerView.resumeCameraPreview(this);
        }else{
            // No reference to the player is kept; the completion listener releases it once the
            // sound ends.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.ding);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
            // The message shows the raw scan, including any stripped "I", while SCAN_RESULT below
            // carries the trimmed value.
            Guard.showMessage(this, "识别成功：" + rawResult.getContents());
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", contents);
            // The format name comes from the decoded result, so the caller can tell which of the
            // three formats matched.
            data.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
            // The result must be set before finish() so the caller's onActivityResult receives it.
            this.setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
