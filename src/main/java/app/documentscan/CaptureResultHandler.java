/*
 * Receives the camera screen's captured bitmap and passes it to the scanner as a PHOTO artifact.
 * It then picks the next screen from static flags on DocumentTypeProvider: NFC reading when
 * enabled, otherwise either liveness instructions or the skip screen. Every route sends the view
 * model's document key as an extra named by the doc_key string resource, then finishes the camera
 * activity.
 */
package app.documentscan;

import android.content.Intent;
import android.graphics.Bitmap;

import app.analytics.Analytics;
import app.session.AppConfig;
import app.session.ArtifactType;
import app.session.ConfigProvider;
import app.session.DocumentTypeProvider;

import nashid.verify.sdk.ui.CameraXLiveActivity;
import nashid.verify.sdk.ui.LivenessInstructionActivity;
import nashid.verify.sdk.ui.NfcActivity;
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity;
import nashid.verify.sdkNew.R;

public final class CaptureResultHandler implements CaptureListener {
    public final ArtifactScanner presenter;
    public final CameraXLiveActivity activity;

    public CaptureResultHandler(ArtifactScanner presenter, CameraXLiveActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    /**
     * A null bitmap skips scanning but still navigates, so the flow moves on even without a photo.
     */
    public final void onBitmapCaptured(Bitmap bitmap) {
        Analytics.instance.getInstance();
        if (bitmap != null) {
            presenter.scanArtifact(bitmap, ArtifactType.PHOTO);
        }

        if (DocumentTypeProvider.nfcEnabled) {
            // NFC chip reading follows the capture
            Intent intent = new Intent(presenter.context, NfcActivity.class);
            intent.putExtra(presenter.context.getResources().getString(R.string.doc_key), presenter.viewModel.documentKey.getValue());
            // FLAG_ACTIVITY_NEW_TASK lets the start work even when presenter.context is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            presenter.context.startActivity(intent);
            // Finishing after the start removes the camera screen from the back stack, so pressing
            // back does not return to capture.
            activity.finish();
        } else {
            presenter.viewModel.loading.setValue(Boolean.TRUE);
            ConfigProvider configProvider = AppConfig.configProvider;
            // The document key is also copied onto the shared AppConfig, alongside the intent
            // extra.
            configProvider.getConfig().documentKey = presenter.viewModel.documentKey.getValue();
            // Show liveness instructions only when a liveness check is enabled and not skipped
            Class<?> nextScreen;
            // For example, with instructions on, only faceLivenessEnabled true and liveness not
            // skipped, the result is LivenessInstructionActivity. If isLivenessSkipped() returns
            // true, the skip screen is chosen whatever the other flags are.
            if (DocumentTypeProvider.instructionsEnabled
                    && (DocumentTypeProvider.livenessEnabled || DocumentTypeProvider.faceLivenessEnabled)
                    && !configProvider.getConfig().isLivenessSkipped()) {
                nextScreen = LivenessInstructionActivity.class;
            } else {
                nextScreen = SkipNfcLiveNessActivity.class;
            }
            Intent intent = new Intent(presenter.context, nextScreen);
            intent.putExtra(presenter.context.getResources().getString(R.string.doc_key), presenter.viewModel.documentKey.getValue());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            presenter.context.startActivity(intent);
            activity.finish();
        }
    }

}
