/*
 * Defines the verification request sent to the server and the server's reply, plus the upload
 * result and the environment and document-type enums. DocumentVerification nests MetaDataModel,
 * MainData and Artifacts, and MainData in turn nests Scan, NFC, Liveness and Barcode. The tests
 * read posted bodies back into DocumentVerification with a plain Gson, so the property names here
 * must match the JSON keys of the request.
 */
package nashid.verify.sdk.model

import app.session.ArtifactType

/** Which liveness checks ran ([motion], [active]) and the motion check's score. */
data class Liveness(val motion: Boolean = false, val active: Boolean = false, val score: String = "")

/**
 * Both fields are nullable, unlike the empty-string defaults of Scan and Liveness.
 */
data class Barcode(val value: String?, val format: String?)

/**
 * All four parts are required, so where a step did not run, an empty Scan() or NFC() is sent
 * instead.
 */
data class MainData(val scan: Scan, val nfc: NFC, val liveness: Liveness, val barcode: Barcode)

/** The server's file keys of the uploaded artifacts; "" where none was uploaded. */
data class Artifacts(
    val front: String,
    val back: String,
    val nfcPortrait: String,
    val activeLiveness: String,
    val passiveLiveness: String,
    val barcode: String
)

data class Location(val latitude: Double, val longitude: Double)

/** Where, when and on what device the verification was made. */
data class MetaDataModel(
    val dateTime: String,
    val location: Location,
    val city: String?,
    val country: String?,
    val osName: String,
    val osVersion: String?,
    val networkName: String,
    val deviceId: String,
    val deviceModel: String?,
    val gender: String,
    val highestDefinition: Boolean
)

/** The request sent to the verification server. */
data class DocumentVerification(
    val metaData: MetaDataModel,
    val nfcStage: Int,
    val mainData: MainData,
    val artifacts: Artifacts,
    val resultCode: Int
)

/** The verification server's reply. */
data class VerificationResultData(val status: String? = null, val message: String? = null)

/** What an artifact upload gave back. */
sealed class ScanDocumentResult {
    /**
     * The server's key for one upload, tagged with the artifact it belongs to.
     */
    data class FileKeyResult(val fileKey: String, val artifactType: ArtifactType) : ScanDocumentResult()
    /**
     * A failed upload, such as a 500 reply; no file key is stored for it.
     */
    data class Error(val message: String) : ScanDocumentResult()
}

/**
 * Ordinal order matters: EnvironmentMapping.CASE_NUMBERS is indexed by ordinal and maps Release,
 * QA and Staging to 1, 2 and 3.
 */
enum class VerifySdkEnvironment { Release, QA, Staging }

enum class DocumentType { OMAN_ID, KUWAIT_ID, UAE_ID, BAHRAIN_ID, QATAR_ID, INTERNATIONAL_PASSPORT, OTHER }
