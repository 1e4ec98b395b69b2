/*
 * Exercises QRScannerActivity under Robolectric. A @Before step declares the camera feature,
 * launches the scanner and idles so its delayed camera permission request is issued, and each test
 * then grants that request or denies it through onRequestPermissionsResult. The granted tests feed
 * decoded texts straight to onQRCodeRead and check that none opens a screen, or reach into
 * QRCodeReaderView's camera manager by reflection to check the preview across a pause and resume.
 * The denied tests read the latest AlertDialog, check its message, press a button and compare the
 * last permission request object to tell whether a new request was made.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.client.android.camera.open.OpenCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import me.brivira.sendeeapp.activity.QRScannerActivity;

/**
 * The QR scanner: its camera permission flow and what it does with a decoded text. AESUtil's key
 * stays hidden (DESIGN.md), so no code can be accepted here.
 */
public class QRScannerTest extends AppTest {

    private QRScannerActivity scanner;

    @Before
    public void openScanner() {
        // The camera feature is declared before the launch, so it is already reported when the
        // scanner starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        scanner = launch(QRScannerActivity.class);
        idle(); // the camera permission is asked 150 ms after the start
    }

    @Test
    public void withTheCameraGrantedEveryScannedCodeIsRejected() {
        grantRequestedPermissions(scanner);
        idle();
        // A granted permission must leave no explanatory dialog behind.
        assertNull(ShadowDialog.getLatestDialog());

        // the app's own code (its QR payload is "null_<secret>" while the key is hidden) and a
        // well-formed "<base64 of an encrypted id>_<secret>"
        scanner.onQRCodeRead("null_123456", new PointF[0]);
        // A text that has the expected shape but cannot be accepted.
        scanner.onQRCodeRead("7IVPy7rALicOaufV/rfK5Q==\n_123456", new PointF[0]);
        // Text without the "_" separated form at all.
        scanner.onQRCodeRead("just some text", new PointF[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); // an accepted code opens after 500 ms
        assertNull("a rejected code opened a screen", nextStarted());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void theCameraPreviewRunsAgainWhenTheScannerResumes() {
        // A back-facing camera is registered at index 0 so the reader has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        grantRequestedPermissions(scanner);
        idle();
        QRCodeReaderView reader = scanner.findViewById(R.id.qrdecoderview);
        reader.surfaceCreated(reader.getHolder()); // the system makes the shown view's surface
        // Reflection reads the library's private mCameraManager field and its openCamera field to
        // reach the Camera in use; the field names must match the library.
        Camera camera = ((OpenCamera) ReflectionHelpers.getField(
                ReflectionHelpers.getField(reader, "mCameraManager"), "openCamera")).getCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // After a pause and resume the preview must be running again on the same camera.
        pauseAndResume();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aDenialWithRationaleExplainsAndAsksAgainOrCloses() {
        // With the rationale flag set, a denial leads to the explaining dialog with
        // grant_permission_qr instead of the settings dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest first = deny();
        AlertDialog dialog = dialog(R.string.grant_permission_qr);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A different PermissionsRequest object means the positive button asked again; the same
        // object would mean no new request.
        assertNotSame(first, shadowOf(scanner).getLastRequestedPermission());

        // A second denial shows the same dialog again, and its negative button closes the scanner.
        deny();
        click(dialog(R.string.grant_permission_qr), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aDenialForGoodSendsToTheAppSettingsAndAsksOnReturn() {
        // Without the rationale flag, the denial counts as permanent, so the dialog offers the app
        // settings.
        ShadowActivity.PermissionsRequest first = deny();
        click(dialog(R.string.grant_permission_description), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:" + scanner.getPackageName(), settings.intent.getDataString());

        // Any return from settings, even RESULT_CANCELED, makes the scanner ask for the permission
        // again while staying open.
        shadowOf(scanner).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotSame(first, shadowOf(scanner).getLastRequestedPermission());
        assertFalse(scanner.isFinishing());
    }

    private ShadowActivity.PermissionsRequest deny() {
        // Answers the latest request with a single DENIED result, then idles so the dialog the
        // scanner posts is shown.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        return request;
    }

    private void click(AlertDialog dialog, int button) {
        // getButton returns the dialog's view for that button, and idle lets the click's posted
        // work run.
        dialog.getButton(button).performClick();
        idle();
    }

    private AlertDialog dialog(int message) {
        // The cast requires the latest dialog to be an androidx AlertDialog; its message view is
        // looked up by the platform's android.R.id.message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(scanner.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
