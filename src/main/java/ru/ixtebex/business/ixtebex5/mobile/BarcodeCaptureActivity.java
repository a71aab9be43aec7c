/*
 * Runs the back camera into a surface view and feeds its frames to a barcode detector whose
 * processor is this activity. The camera starts only once the surface exists and camera permission
 * is held. If permission is missing, it asks first, and a granted answer re-enters the same start
 * path. The first detection holding any barcode ends the screen with that barcode as its result.
 * The camera source is stopped when the surface goes away and released when the activity is
 * destroyed.
 */
package ru.ixtebex.business.ixtebex5.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

// Экран сканирования: первый найденный штрихкод возвращается в "Barcode" с CommonStatusCodes.SUCCESS
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {

    private SurfaceView preview;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        preview = findViewById(R.id.preview);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
        // Detections arrive in receiveDetections below, which is why the activity itself
        // implements Detector.Processor.
        barcodeDetector.setProcessor(this);

        // Autofocus follows the caller's "AutoFocus" extra and stays off when the extra is
        // missing.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .build();
        // The camera is not started here because it needs a live surface, so starting waits for
        // surfaceCreated.
        preview.getHolder().addCallback(this);
    }

    private void startCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns without starting; if the user grants the permission,
            // onRequestPermissionsResult calls startCamera again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            Log.w("BarcodeCapture", "Камера недоступна: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is accepted and only the first result is checked; a denial leaves the
        // preview without a camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraSource.stop();
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Frames with no barcode are ignored, and so are detections arriving after finish was
        // called, so a code seen on several frames yields one result.
        if (barcodes.size() == 0 || isFinishing()) return;
        Intent data = new Intent();
        // The Barcode object goes in as a parcelable extra, and only the one at index 0 of the
        // sparse array, the smallest key, is returned.
        data.putExtra("Barcode", barcodes.valueAt(0));
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    /**
     * Nothing to free here; the detector is released together with the camera source in onDestroy.
     */
    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // освобождает и камеру, и детектор
        cameraSource.release();
    }
}
