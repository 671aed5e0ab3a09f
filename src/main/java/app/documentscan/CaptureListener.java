/*
 * Receives each bitmap the camera captured, one call per photo.
 */
package app.documentscan;

import android.graphics.Bitmap;

/** Told of each photo the camera captured. */
public interface CaptureListener {
    void onBitmapCaptured(Bitmap bitmap);
}
