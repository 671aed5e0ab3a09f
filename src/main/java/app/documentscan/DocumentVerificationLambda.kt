/*
 * Turns a MetaDataModel into one DocumentVerification request and submits it through
 * VerifySDKManager. It reads AppFlags, the AppConfig singleton, NfcDataStore and the view model's
 * livenessRequired LiveData at call time, so values stored there later are not part of the
 * request. The scan, NFC and liveness sections are built in turn, and each falls back to an empty
 * model when its flags or stage rule it out. They are then combined with the barcode, the artifact
 * file keys and a result code.
 */
package app.documentscan

import app.scan.ScanProcessor
import app.session.AppConfig
import app.session.AppFlags
import app.session.ArtifactType
import app.session.NfcDataStore
import app.session.SessionManager
import kotlin.jvm.internal.Ref
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.Artifacts
import nashid.verify.sdk.model.Barcode
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.Liveness
import nashid.verify.sdk.model.MainData
import nashid.verify.sdk.model.MetaDataModel
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan

class DocumentVerificationLambda(
    val viewModel: ScanViewModel,
    val nfcStage: Int,
    val appState: Ref.BooleanRef,
    val verificationApi: VerificationSubmitter
) : (MetaDataModel) -> Unit {
    override fun invoke(metaData: MetaDataModel) {
        // NFC data is used only while NFC is enabled and no SessionManager session is active.
        val shouldCaptureNfc = AppFlags.nfcEnabled && !SessionManager.getInstance().isActive

        val repository = viewModel.skipLiveNessRepository
        // Read once here; a null value counts as not required in the liveness branch below.
        val livenessRequired = viewModel.skipNfcLiveNessLiveData.livenessRequired.value

        val scanData = if (!AppFlags.nameSearchEnabled && !AppFlags.numberSearchEnabled) {
            Scan()
        } else {
            val builtScan = if (AppFlags.nameSearchEnabled || AppFlags.numberSearchEnabled || AppConfig.getInstance().scanSkipped) {
                val config = AppConfig.getInstance()
                // When the scan was skipped, every stage except 4 builds from an empty MRZ list;
                // stage 4 still goes on to its MRZ lines.
                if (config.scanSkipped && nfcStage != 4) {
                    ScanProcessor.buildScan(emptyList())
                } else {
                    // Stage 2 uses two MRZ lines, the other known stages three
                    val mrzLines = when (nfcStage) {
                        1, 3, 5, 7 -> listOfNotNull(config.mrzLine1, config.mrzLine2, config.mrzLine3).ifEmpty { null }
                        2 -> listOfNotNull(config.mrzLine1, config.mrzLine2).ifEmpty { null }
                        // Stage 4 uses MRZ lines only when mrzAvailable is set; unknown stages
                        // also yield null and so an empty Scan.
                        4 -> if (config.mrzAvailable) {
                            listOfNotNull(config.mrzLine1, config.mrzLine2, config.mrzLine3).ifEmpty { null }
                        } else null
                        else -> null
                    }
                    mrzLines?.let { ScanProcessor.buildScan(it) }
                }
            } else null
            builtScan ?: Scan()
        }

        val nfcResult = if (shouldCaptureNfc && AppFlags.nfcEnabled) {
            val builtNfc = if (shouldCaptureNfc) {
                when (nfcStage) {
                    // Stage 1 takes the NFC model from the scan processor; every stage other than
                    // 1 and 2 yields null, which becomes an empty NFC below.
                    1 -> repository.readNfc()
                    // A null mandatory field (the !! reads) throws here and is caught below, so the
                    // whole NFC result becomes empty.
                    2 -> try {
                        val documentData = NfcDataStore.documentData
                        val mrzInfo = documentData.mrzInfo
                        val additionalDetails = documentData.additionalDetails
                        val holderName = documentData.holderName
                        val countryName = documentData.issuingCountry.displayName
                        // Optional details take the first list element, or an empty string when
                        // the list is null or empty.
                        val birthPlace = additionalDetails.placeOfBirth?.getOrNull(0) ?: ""
                        val address = additionalDetails.permanentAddress?.getOrNull(0) ?: ""
                        val telephone = additionalDetails.telephone ?: ""
                        val nameOfHolder = additionalDetails.nameOfHolder ?: ""
                        NFC(
                            null, null, null, null, null, null, null, null, null, null, null, null,
                            holderName.surname!!,
                            null, null, null, null, null, null,
                            mrzInfo.documentCode!!,
                            null,
                            countryName,
                            mrzInfo.dateOfExpiry!!,
                            mrzInfo.dateOfBirth!!,
                            mrzInfo.gender!!,
                            mrzInfo.documentNumber!!,
                            mrzInfo.nationality!!,
                            birthPlace,
                            address,
                            telephone,
                            nameOfHolder,
                            holderName.givenNames!!,
                            mrzInfo.optionalData ?: ""
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    else -> null
                }
            } else null
            builtNfc ?: NFC()
        } else {
            NFC()
        }

        // Liveness stays empty unless liveness or motion is enabled and livenessRequired is true,
        // which ScanViewModel.onLivenessSkipChanged sets when a skip is asked for but liveness
        // still applies.
        val livenessData = if (!AppFlags.livenessEnabled && !AppFlags.motionEnabled) {
            Liveness()
        } else if (livenessRequired == true) {
            // Branch order matters: with active liveness and motion both on, the first branch wins
            // and carries the configured score, while active liveness alone sends the literal "0".
            if (AppFlags.activeLivenessEnabled && AppFlags.motionEnabled) {
                Liveness(true, true, AppConfig.getInstance().livenessScore.toString())
            } else if (AppFlags.activeLivenessEnabled) {
                Liveness(false, true, "0")
            } else if (AppFlags.motionEnabled) {
                Liveness(true, false, AppConfig.getInstance().livenessScore.toString())
            } else {
                Liveness()
            }
        } else {
            Liveness()
        }

        val config = AppConfig.getInstance()
        val mainData = MainData(
            scanData,
            nfcResult,
            livenessData,
            Barcode(config.barcodeValue, config.barcodeFormat)
        )

        // Each slot takes the key held for its ArtifactType in artifactFileKeys, with an empty
        // string for a type that has none.
        val artifacts = Artifacts(
            config.artifactFileKeys[ArtifactType.FRONT] ?: "",
            config.artifactFileKeys[ArtifactType.BACK] ?: "",
            config.artifactFileKeys[ArtifactType.NFC_PORTRAIT] ?: "",
            config.artifactFileKeys[ArtifactType.ACTIVE_LIVENESS] ?: "",
            config.artifactFileKeys[ArtifactType.PASSIVE_LIVENESS] ?: "",
            config.artifactFileKeys[ArtifactType.BARCODE] ?: ""
        )
        // The result code is 1 only when liveness is not skipped in AppConfig and appState is
        // true; for example, a skipped liveness gives 2 whatever appState holds.
        val resultCode = if (!config.isLivenessSkipped() && appState.element) 1 else 2
        val verificationRequest = DocumentVerification(metaData, nfcStage, mainData, artifacts, resultCode)

        VerifySDKManager.getInstance().submitVerification(verificationRequest)
    }
}
