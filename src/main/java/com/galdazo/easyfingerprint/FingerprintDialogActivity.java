package com.galdazo.easyfingerprint;

import android.os.Bundle;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerprintDialogActivity extends AppCompatActivity {
    public final static String STATUS_TEXT_PARAM = "statusText";
    public final static String CANCEL_TEXT_PARAM = "cancelText";
    public final static String CANCEL_BUTTON_PARAM = "cancelButton";
    public final static String CANCEL_TOUCH_OUTSIDE = "cancelOnTouchOutside";
    public final static String COLOR_PARAM = "color";

    /**
     * When this error arrives, the dialog closes without showing it. This includes the cancel() in
     * finish(). A repeated finish() then finds no listener and no signal, so no second result is
     * sent.
     */
    private final static int SYSTEM_CANCELLED = 5;

    CancellationSignal cancellationSignal;
    ImageView fingerprintImageView;
    TextView fingerprintStatusTextView;
    Button cancelButton;
    /**
     * Read by finish() to choose OK or FAILED. Every exit other than a recognised finger reports
     * FAILED: the cancel button, a touch outside, back, or a system cancel.
     */
    private boolean isAuthenticated;

    FingerprintManagerCompat.AuthenticationCallback callback = new FingerprintManagerCompat.AuthenticationCallback() {
        /**
         * Called when a fingerprint has been recognized.
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Must be set before finish(), which reads it.
            isAuthenticated = true;
            fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_success);
            finish();
        }

        /**
         * Called when a recoverable error has been encountered during authentication. The help
         * string is provided to give the user guidance for what went wrong, such as
         * "Sensor dirty, please clean it."
         *
         * @param helpCode   An integer identifying the error message
         * @param helpString A human-readable string that can be shown in UI
         */
        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            if (fingerprintImageView != null) {
                fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_error);
                fingerprintStatusTextView.setText(helpString);
            }
        }

        /**
         * Called when a fingerprint image has been acquired and processed, but wasn't
         * recognized as belonging to the user.
         */
        @Override
        public void onAuthenticationFailed() {
            if (fingerprintImageView != null) {
                fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_error);
                fingerprintStatusTextView.setText(getText(R.string.try_again));
            }
        }

        /**
         * Called when a non-recoverable error has been encountered during authentication.
         *
         * @param errorCode   An integer identifying the error message
         * @param errorString A human-readable error string that can be shown in UI
         */
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errorString) {
            // Other errors stay on screen, and the user leaves by the cancel button or by touching
            // outside. A destroyed dialog has ended already, so its scan's cancel reports nothing.
            if (errorCode == SYSTEM_CANCELLED) {
                if (!isDestroyed()) finish();
            } else if (fingerprintImageView != null) {
                fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_error);
                fingerprintStatusTextView.setText(errorString);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both calls are kept, one for the platform window and one for AppCompat. Both must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fingerprint_login);
        fingerprintImageView = findViewById(R.id.fingerprint_icon);
        fingerprintStatusTextView = findViewById(R.id.fingerprint_status);

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty bundle makes the defaults below apply when the activity is started with no
        // extras.
        Bundle bundle = new Bundle();

        if(getIntent().getExtras() != null){
            bundle = getIntent().getExtras();
        }
        String statusText = bundle.getString(STATUS_TEXT_PARAM, getString(R.string.authenticate_for_touch_id));
        String cancelText = bundle.getString(CANCEL_TEXT_PARAM, getString(R.string.cancel));
        boolean cancelOnTouchOutside = bundle.getBoolean(CANCEL_TOUCH_OUTSIDE, false);
        // Defaults to true, unlike the builder's false. The builder always sends this extra, so
        // the default only applies when the activity is started directly.
        boolean cancelButton = bundle.getBoolean(CANCEL_BUTTON_PARAM, true);
        int color = bundle.getInt(COLOR_PARAM, -1);

        // Touching outside closes the dialog unless the button is shown and cancelOnTouchOutside
        // is false. With the button hidden, touching outside is always allowed, so the user still
        // has a way out.
        setFinishOnTouchOutside(!(cancelButton && !cancelOnTouchOutside));

        fingerprintStatusTextView.setText(statusText);
        this.cancelButton.setText(cancelText);
        this.cancelButton.setVisibility(cancelButton ? View.VISIBLE : View.GONE);

        if(color != -1) {
            this.cancelButton.setBackgroundColor(color);
        }
        isAuthenticated = false;
        cancellationSignal = new CancellationSignal();
        // No CryptoObject is passed, so success only means an enrolled finger matched. No key is
        // unlocked.
        FingerprintManagerCompat.from(this).authenticate(null, 0, cancellationSignal, callback, null);
    }

    @Override
    public void finish() {
        // This is the single exit path. The result is reported before the listener is removed, and
        // scanning is cancelled before the activity closes.
        EasyFingerPrint.AuthenticationListener listener = EasyFingerPrint.authenticationListener;
        if (listener != null) {
            if (isAuthenticated) {
                listener.onResult(EasyFingerPrint.AuthenticationResult.AUTHENTICATION_OK);
            } else {
                listener.onResult(EasyFingerPrint.AuthenticationResult.AUTHENTICATION_FAILED);
            }
        }
        EasyFingerPrint.removeListener();

        if(cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish (a rotation): the new dialog scans on its own, so this scan ends
        // here without a result.
        if (!isFinishing() && cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onDestroy();
    }
}
