/*
 * Opens the camera full screen to read a QR code, and the first code that parses passes its two
 * numbers to CardSelectorActivity. Startup waits 150 ms, then a handler runnable either requests
 * the camera permission or starts the camera. If the permission is denied, a dialog offers to ask
 * again, to open the app settings, or to close. Scanned text must be "<ciphertext>_<number>",
 * where the ciphertext is Base64 AES-CBC that decrypts to a numeric user id and the number is the
 * secret number. The scanned flag, checked under synchronized(this), lets only the first valid
 * code trigger the red frame, the vibration and, 500 ms later, the hand-off.
 */
package me.brivira.sendeeapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.AESUtil;

import org.bson.internal.Base64;

public class QRScannerActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView qrCodeReaderView;
    private RelativeLayout rlTvBackground;
    private ImageView ivFrame, btnClose;
    /**
     * Set once the first valid code is accepted and never cleared, so later decodes are ignored.
     */
    private boolean scanned = false;
    /**
     * True only when the user leaves through the close button or back; finish checks it to choose
     * the exit animation.
     */
    private boolean close = false;

    private static final int REQUEST_PERMISSION_CODE = 64;
    public static final int REQUEST_PERMISSION_SETTING = 94;

    /**
     * Runs the delayed permission request or camera start; onDestroy removes both runnables so
     * neither runs after the activity is gone.
     */
    private Handler handler;
    private Runnable
            requestPermissionRunnable = new Runnable() {
        @Override
        public void run() {
            requestPermissions();
        }
    }, startCameraRunnable = new Runnable() {
        @Override
        public void run() {
            startCamera();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_qr_scanner);

        handler = new Handler();
        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        rlTvBackground = findViewById(R.id.rlTvBackground);
        btnClose = findViewById(R.id.btnClose);
        ivFrame = findViewById(R.id.ivFrame);


        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                close = true;
                finish();
            }
        });

        loadTheme();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Both branches wait 150 ms before touching the permission dialog or the camera.
                handler.postDelayed(requestPermissionRunnable, 150);
            } else {
                handler.postDelayed(startCameraRunnable, 150);
            }
        } else {
            // Before API 23, permissions are granted at install time, so the camera starts without
            // a check.
            handler.postDelayed(startCameraRunnable, 150);
        }
    }

    // Called when a QR is decoded
    // "text" : the text encoded in QR
    // "points" : points where QR control points are placed in View
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The lock together with the test-and-set of scanned stops a second decode, arriving
        // before the flag is set, from also launching CardSelectorActivity.
        synchronized (this) {
            if (!scanned) {
                // On success this holds {secretNumber, userId}, in that order, which is how run()
                // reads it below.
                long[] qrContent = checkQRContent(text);
                if (qrContent != null) {
                    scanned = true;
                    ivFrame.setImageResource(R.drawable.qr_frame_red);
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    // The 500 ms delay lets the red frame and the vibration show before the screen
                    // changes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(QRScannerActivity.this, CardSelectorActivity.class);
                            intent.putExtra("send_type", CardSelectorActivity.SEND_TYPE_APP);
                            intent.putExtra("secret_number", qrContent[0]);
                            intent.putExtra("user_id", qrContent[1]);
                            startActivity(intent);
                            // close is still false here, so this finish uses the default
                            // transition rather than the slide-down.
                            finish();
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        close = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview that onPause stopped; does nothing before the camera is open.
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the screen is hidden; onResume starts it again.
        qrCodeReaderView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(requestPermissionRunnable);
        handler.removeCallbacks(startCameraRunnable);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Finishes caused by a scan or by Cancel in a permission dialog leave close false and use
        // the default transition.
        if (close)
            overridePendingTransition(R.anim.fade_in, R.anim.slide_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from app settings the permission is requested again whatever resultCode says;
        // if the user granted it there, the result reports it as granted and the camera starts.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                boolean allGranted = true;
                // A single denied entry is enough to treat the request as refused.
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    startCamera();
                } else {

                    // This is false once the user has chosen not to be asked again, so the other
                    // branch sends them to app settings, the only place the permission can still
                    // be granted.
                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (showRationale) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(R.string.grant_permission)
                                .setMessage(R.string.grant_permission_qr)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create().show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(R.string.grant_permission)
                                .setMessage(R.string.grant_permission_description)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this app's details page in system settings; coming
                                        // back from it arrives in onActivityResult with
                                        // REQUEST_PERMISSION_SETTING.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create().show();
                    }
                }

                break;
        }
    }

    //helper methods
    private long[] checkQRContent(String text) {
        if (text != null) {
            // Newlines are removed before splitting. For example, "abc=_42" splits into ["abc=",
            // "42"]; text with a second underscore gives three parts and is rejected. Standard
            // Base64 has no '_', so the split cannot cut the ciphertext.
            text = text.replace("\n", "");

            String arr[] = text.split("_");
            if (arr.length == 2) {
                try {
                    // If decrypt fails it returns a non-numeric result, so parseLong throws and
                    // the method falls through to return null; a non-numeric second part ends the
                    // same way.
                    String decrypted = decrypt(arr[0]);
                    long userId = Long.parseLong(decrypted);
                    long secretNumber = Long.parseLong(arr[1]);

                    return new long[]{secretNumber, userId};
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The AES key is itself recovered through AESUtil.decrypt and used as its UTF-8 bytes, so its
     * length decides the AES key size (16, 24 or 32 bytes). The input must be standard Base64 of
     * CBC ciphertext with PKCS7 padding and a fixed 16-byte IV. Any failure, such as bad Base64, a
     * bad key or bad padding, is printed and the method returns "". The plaintext is built with
     * the platform default charset.
     */
    public static String decrypt(String encrypted) {
        try {
            String key = AESUtil.decrypt("7IVPy7rALicOaufV/rfK5ac2po6ju74j5kYyNFQtCWo=");

            Key skey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            byte[] encryptedBytes = Base64.decode(encrypted);

            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
            byte[] original = cipher.doFinal(encryptedBytes);
            return new String(original);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private void loadTheme() {
            // Tints the label background with a fixed colour; SRC_IN keeps the drawable's shape.
            rlTvBackground.getBackground().setColorFilter(Color.parseColor("#55000000"), PorterDuff.Mode.SRC_IN);
        Theme.load("ic_close.png", btnClose);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA
                },
                REQUEST_PERMISSION_CODE);
    }

    private void startCamera() {
        // Registering this activity as the listener is what routes decodes to onQRCodeRead. The
        // camera is then set to the back camera, torch off and autofocus every 2000 ms, and the
        // view is made visible before the preview starts.
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setTorchEnabled(false);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();
        qrCodeReaderView.setVisibility(View.VISIBLE);
        qrCodeReaderView.startCamera();
    }
}
