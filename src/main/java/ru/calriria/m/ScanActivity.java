/*
 * Full-screen camera scanner that returns the first code it decodes to whoever started it. On a
 * result it plays a beep and finishes with RESULT_OK, putting the decoded text in the QR_CODE_ARG
 * extra. LoginActivity and ScanTicketFragment read that extra in their onActivityResult.
 */
package ru.calriria.m;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Extra key under which the decoded text is returned.
     */
    public static final String QR_CODE_ARG = "qr";
    public static final int REQUEST_CODE = 1;
    private ZXingScannerView scannerView;

    @Override
    protected void onResume() {

        super.onResume();
        // The scanner view is created and the camera started on every onResume. onPause stops the
        // camera.
        scannerView = new ZXingScannerView(this);
        // Registers this activity so the view calls handleResult once a code is decoded.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        setContentView(scannerView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {

        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
        // The player releases itself when the sound ends, because the activity finishes straight
        // away and keeps no reference to it.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();

        Intent intent = new Intent();
        // Only the decoded text is returned; the format and other details of the Result are
        // dropped.
        intent.putExtra(QR_CODE_ARG, result.getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void beep() {
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }
}
