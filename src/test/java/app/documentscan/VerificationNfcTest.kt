/*
 * Checks which chip data a verification request carries at each stage. A fresh view model and
 * DocumentVerificationLambda run for each stage with fixed metadata and a submitter that does
 * nothing. The request still reaches the mock server at verificationUrl, and its mainData.nfc is
 * decoded from there. Chip data comes either from raw data groups in AppConfig or from the
 * document stored in NfcDataStore.
 */
package app.documentscan

import app.scan.ScanProcessor
import app.scan.group
import app.session.*
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import nashid.verify.sdk.model.*
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VerificationNfcTest {
    /**
     * Not a rule, so it is shut down in tearDown.
     */
    private val server = MockWebServer()

    @Before fun setUp() {
        AppConfig.instance = null
        DocumentScanner.instance = null
        SessionManager.sessionHolder.session.active = false
        AppFlags.nfcEnabled = true
        AppFlags.verificationUrl = server.url("/").toString()
        // Three empty replies, one for each request a test sends.
        repeat(3) { server.enqueue(MockResponse()) }
    }

    @After fun tearDown() {
        AppFlags.nfcEnabled = false
        AppFlags.verificationUrl = null
        server.shutdown()
    }

    /**
     * takeRequest waits up to 10 seconds, and the !! fails the test if nothing arrived.
     */
    private fun sentNfc(stage: Int): NFC {
        val app = RuntimeEnvironment.getApplication()
        val skip = SkipNfcLiveData()
        val viewModel = ScanViewModel(skip, ScanProcessor(skip, app), app, ScanDocumentViewModel())
        DocumentVerificationLambda(viewModel, stage, Ref.BooleanRef(), object : VerificationSubmitter {
            override fun submitVerification(request: DocumentVerification) {}
        }).invoke(MetaDataModel("t", Location(0.0, 0.0), null, null, "Android", null, "n", "d", null, "M", false))
        val body = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        return Gson().fromJson(body, DocumentVerification::class.java).mainData.nfc
    }

    /**
     * The first place becomes the place of birth and the rest the permanent address; an empty list
     * leaves both empty.
     */
    private fun store(gender: String?, places: List<String> = listOf("Sur", "Muscat")) {
        NfcDataStore.documentData = ChipDocument(
            ChipMrz("P", "300101", "850315", gender, "P123", "OMN", null),
            ChipAdditionalDetails(places.take(1), places.drop(1), "99", "DOE JANE"),
            HolderName("DOE", "JANE"), IssuingCountry("Oman"))
    }

    @Test fun stageOneSendsTheChipDataGroups() {
        // At stage 1, group 13's first field becomes birthPlace and its second nationality.
        AppConfig.config.dataGroups[13] = group("Sur", "OMN")
        assertEquals(NFC(birthPlace = "Sur", nationality = "OMN"), sentNfc(1))
    }

    @Test fun stageTwoSendsTheStoredDocumentData() {
        store("F")
        // At stage 2, the stored document fills the NFC. givenNames comes from HolderName and
        // optionalData is sent empty.
        val n = sentNfc(2)
        assertEquals(listOf("Oman", "300101", "850315", "F", "P123", "OMN", "Sur", "Muscat", "99", "DOE JANE", "JANE", ""),
            with(n) { listOf(issuingCountry, dateOfExpiry, dateOfBirth, gender, documentNumber, nationalityCode,
                placeOfBirth, permanentAddress, telephone, nameOfHolder, givenNames, optionalData) })
        store("F", emptyList())
        assertEquals(listOf("P123", "", ""), with(sentNfc(2)) { listOf(documentNumber, placeOfBirth, permanentAddress) })
    }

    @Test fun missingFieldOtherStageOrActiveSessionSendAnEmptyNfc() {
        // A null gender, a stage other than 1 or 2, or an active session each produce an empty
        // NFC.
        store(null)
        assertEquals(NFC(), sentNfc(2))
        store("F")
        assertEquals(NFC(), sentNfc(3))
        SessionManager.sessionHolder.session.active = true
        assertEquals(NFC(), sentNfc(2))
    }
}
