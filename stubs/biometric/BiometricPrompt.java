/*
 * Stand-in for the outside biometric library, which no registry here serves: a prompt built with
 * BiometricPromptBuilder, shown through Android's own android.hardware.biometrics.BiometricPrompt,
 * that reports to a BiometricCallback.
 */
package biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CancellationSignal;

public class BiometricPrompt {

    private final Context context;
    private final String title, subtitle, description, negativeButtonText;
    private CancellationSignal cancellationSignal;

    private BiometricPrompt(BiometricPromptBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(final BiometricCallback callback) {
        if (!BiometricHelper.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
            return;
        }
        if (!BiometricHelper.isPermissionGranted(context)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        if (!BiometricHelper.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }
        if (!BiometricHelper.isFingerprintAvailable(context)) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }
        try {
            android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(context)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(description)
                    .setNegativeButton(negativeButtonText, context.getMainExecutor(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onAuthenticationCancelled();
                        }
                    })
                    .build();
            cancellationSignal = new CancellationSignal();
            prompt.authenticate(cancellationSignal, context.getMainExecutor(),
                    new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            callback.onAuthenticationError(errorCode, errString);
                        }

                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            callback.onAuthenticationHelp(helpCode, helpString);
                        }

                        public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                            callback.onAuthenticationSuccessful();
                        }

                        public void onAuthenticationFailed() {
                            callback.onAuthenticationFailed();
                        }
                    });
        } catch (Exception e) {
            callback.onBiometricAuthenticationInternalError(e.toString());
        }
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public static class BiometricPromptBuilder {
        private final Context context;
        private String title, subtitle, description, negativeButtonText;

        public BiometricPromptBuilder(Context context) {
            this.context = context;
        }

        public BiometricPromptBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricPromptBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricPromptBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricPromptBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricPrompt build() {
            return new BiometricPrompt(this);
        }
    }
}
