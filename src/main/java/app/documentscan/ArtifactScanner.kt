/*
 * Passes each captured bitmap with its artifact type straight to the view model's submitBitmap;
 * the context is only stored.
 */
package app.documentscan

import android.content.Context
import android.graphics.Bitmap
import app.session.ArtifactType

/** Sends each captured artifact to be uploaded, its server key stored under its type. */
class ArtifactScanner(
    @JvmField val context: Context,
    @JvmField val viewModel: ScanViewModel
) {
    fun scanArtifact(bitmap: Bitmap, type: ArtifactType) {
        viewModel.submitBitmap(bitmap, type)
    }
}
