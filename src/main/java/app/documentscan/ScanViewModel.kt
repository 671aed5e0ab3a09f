/*
 * Holds the scan screen state and links uploads with the skip flags. Construction registers a
 * permanent observer on scanDocumentViewModel.documentLiveData that passes every result to
 * ScanResultHandler, which stores file keys in AppConfig. onCleared removes that observer and
 * resets the shared skip LiveData. submitBitmap writes a bitmap to a file and sends it as a
 * multipart upload, and onLivenessSkipChanged sets the flags that DocumentVerificationLambda later
 * reads.
 */
package app.documentscan

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.scan.ScanProcessor
import app.session.AppConfig
import app.session.AppFlags
import app.session.ArtifactType
import app.session.DocumentTypeProvider
import nashid.verify.sdk.model.ScanDocumentResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ScanViewModel(
    val skipNfcLiveNessLiveData: SkipNfcLiveData,
    val skipLiveNessRepository: ScanProcessor,
    val context: Application,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel() {
    /** The document the host selected (DocumentTypeProvider.documentKey), handed on to the next screen. */
    @JvmField val documentKey = MutableLiveData<String>(DocumentTypeProvider.documentKey)
    @JvmField val loading = MutableLiveData<Boolean>()
    private val documentObserver = Observer<ScanDocumentResult> { ScanResultHandler(it) }

    init {
        observeDocumentLiveData()
    }

    fun onLivenessSkipChanged(skip: Boolean) {
        skipNfcLiveNessLiveData.livenessSkipped.value = skip
        if (skip) {
            skipNfcLiveNessLiveData.nfcSkipRequested.value = true
            // NFC skip is enabled at once when liveness is already skipped or both liveness and
            // motion are disabled; otherwise livenessRequired is set, so the liveness section is
            // still built.
            if (AppConfig.getInstance().isLivenessSkipped() || (!AppFlags.livenessEnabled && !AppFlags.motionEnabled)) {
                skipLiveNessRepository.enableSkipNfc()
            } else {
                skipNfcLiveNessLiveData.livenessRequired.value = true
            }
        } else {
            skipNfcLiveNessLiveData.livenessSkipped.value = false
        }
    }

    fun submitBitmap(bitmap: Bitmap?, artifactType: ArtifactType) {
        // bitmap and AppFlags.uploadUrl must be non-null, as the !! reads throw; a null file from
        // saveBitmap skips the upload.
        val imageFile = AppConfig.saveBitmap(bitmap!!, context)

        val imagePart = imageFile?.let {
            MultipartBody.Part.createFormData(
                "file",
                it.name,
                it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            )
        }

        imagePart?.let {
            // Uploads to the configured URL with the upload key, tagging the part with the
            // artifact type's key.
            scanDocumentViewModel.uploadDocument(
                AppFlags.uploadUrl!!,
                AppFlags.uploadKey,
                it,
                artifactType.key
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        scanDocumentViewModel.documentLiveData.removeObserver(documentObserver)
        skipNfcLiveNessLiveData.reset()
    }

    fun observeDocumentLiveData() {
        // observeForever is not tied to a lifecycle, so this observer stays registered until
        // onCleared removes it.
        scanDocumentViewModel.documentLiveData.observeForever(documentObserver)
    }
}
