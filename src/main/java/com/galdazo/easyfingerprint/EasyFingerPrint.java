/*
 * Collects fingerprint dialog options through chained with* calls; startIdentification then checks
 * the SDK level, the sensor hardware and the enrolled fingerprints. When all three checks pass, it
 * starts FingerprintDialogActivity with the options as intent extras. Otherwise it reports
 * AUTHENTICATION_NOT_AVAILABLE to the listener at once. The listener lives in a static field that
 * the dialog reads in finish to report OK or FAILED, after which removeListener clears it.
 */
package com.galdazo.easyfingerprint;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class EasyFingerPrint {

    private boolean cancelButton;
    private boolean cancelOnTouchOutside;

    private Context context;
    private String statusText;
    private String cancelText;
    private int color;

    /**
     * Static and shared by every builder, so the latest withListener call wins. The dialog
     * activity reads it without holding a reference to this object.
     */
    static AuthenticationListener authenticationListener;

    private EasyFingerPrint(Context context) {
        this.context = context;
        this.cancelOnTouchOutside = false;
        // -1 marks "no color": startIdentification adds the color extra only for other values, so
        // a color of -1 leaves the dialog's default button look.
        this.color = -1;
    }

    public static EasyFingerPrint withContext(Context c) {
        return new EasyFingerPrint(c);
    }

    public EasyFingerPrint withListener(AuthenticationListener listener) {
        authenticationListener = listener;
        return this;
    }
    public EasyFingerPrint withStatusText(String s) {
        statusText = s;
        return this;
    }
    public EasyFingerPrint withCancelText(String s) {
        cancelText = s;
        return this;
    }
    public EasyFingerPrint withCancelButton(boolean b) {
        cancelButton = b;
        return this;
    }
    public EasyFingerPrint withCancelButtonColor(int color) {
        this.color = color;
        return this;
    }
    public EasyFingerPrint withCancelOnTouchOutside(boolean b) {
        cancelOnTouchOutside = b;
        return this;
    }

    public void startIdentification() {
        if (context == null)
            throw new RuntimeException("Context was not set on EasyFingerprint. Please call .withContext(Context context)");
        if (authenticationListener == null)
            throw new RuntimeException("Context was not set on EasyFingerprint. Please call .withListener(AuthenticationListener listener)");

        // NEW_TASK lets a non-Activity context start the dialog. Null texts are left out so the
        // dialog falls back to its own string resources, while both booleans are always sent.
        if (isFingerprintAvailable()) {
            Intent i = new Intent(context, FingerprintDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(statusText != null) i.putExtra(FingerprintDialogActivity.STATUS_TEXT_PARAM, statusText);
            if(cancelText != null) i.putExtra(FingerprintDialogActivity.CANCEL_TEXT_PARAM, cancelText);
            if(color != -1) i.putExtra(FingerprintDialogActivity.COLOR_PARAM, color);
            i.putExtra(FingerprintDialogActivity.CANCEL_BUTTON_PARAM, cancelButton);
            i.putExtra(FingerprintDialogActivity.CANCEL_TOUCH_OUTSIDE, cancelOnTouchOutside);
            context.startActivity(i);
        } else {
            // Runs synchronously on the caller's thread, before startIdentification returns.
            authenticationListener.onResult(AuthenticationResult.AUTHENTICATION_NOT_AVAILABLE);
        }
    }

    public boolean isFingerprintAvailable() {
        if (context == null)
            throw new RuntimeException("Context was not set on EasyFingerprint. Please call .withContext(Context context)");
        // The checks short-circuit in order, so below API 23 the fingerprint manager is never
        // queried.
        return isFingerPrintAuthenticationAvailableBySdk() &&
                hasFingerPrintHardware() &&
                hasEnrolledFingerprints();
    }

    private boolean isFingerPrintAuthenticationAvailableBySdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean hasFingerPrintHardware() {
        try {
            // Errors from the manager are printed and treated as no hardware, which makes the
            // whole availability check false instead of throwing.
            return FingerprintManagerCompat.from(context).isHardwareDetected();
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean hasEnrolledFingerprints() {
        try {
            return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public enum AuthenticationResult {
        AUTHENTICATION_OK,
        AUTHENTICATION_FAILED,
        AUTHENTICATION_NOT_AVAILABLE
    }
    public interface AuthenticationListener {
        void onResult(AuthenticationResult result);
    }

    /**
     * Called by the dialog's finish after it reports a result, so any later finish finds no
     * listener.
     */
    static void removeListener() {
        authenticationListener = null;
    }
}
