/*
 * Passes the bitmap, if non-null, to the scanner as the FRONT artifact; otherwise does nothing.
 */
package app.documentscan

import android.graphics.Bitmap
import app.session.ArtifactType

class BitmapUploadCoroutine(
    val scanner: ArtifactScanner,
    val bitmap: Bitmap?
) {

    fun invokeSuspend() {
        bitmap?.let {
            scanner.scanArtifact(it, ArtifactType.FRONT)
        }
    }
}
