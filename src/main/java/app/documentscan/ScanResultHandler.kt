package app.documentscan

import app.session.AppConfig
import nashid.verify.sdk.model.ScanDocumentResult

// Stores the file key returned for an uploaded artifact
object ScanResultHandler : (ScanDocumentResult) -> Unit {
    /**
     * Only file-key results are stored; every other result is ignored.
     */
    override fun invoke(result: ScanDocumentResult) {
        when (result) {
            is ScanDocumentResult.FileKeyResult -> {
                // Keys are stored per artifact type and read back when the verification artifacts
                // are built.
                AppConfig.getInstance().storeArtifact(result.fileKey, result.artifactType)
            }
            else -> {  }
        }
    }
}
