/*
 * Drives capture, artifact upload and verification end to end against a MockWebServer, under
 * Robolectric. The dispatcher answers /verify with a fixed verified reply and queues that
 * request's body. It answers every other request with a file key built from the artifact type
 * named in the multipart body, or with 500 when failUploads is set. setUp clears the AppConfig and
 * DocumentScanner singletons and the session, and resets every flag, so each test starts from the
 * same global state. capture() runs CaptureResultHandler and reports the next screen; verify()
 * runs the metadata step into DocumentVerificationLambda and decodes what the server received.
 */
package app.documentscan

import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import app.scan.MetaDataCallback
import app.scan.MrzParser
import app.scan.ScanProcessor
import app.session.*
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.*
import kotlin.jvm.internal.Ref
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.*
import nashid.verify.sdk.ui.*
import nashid.verify.sdkNew.R
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureUploadVerifyTest {
    /**
     * As a JUnit rule the server is started and shut down around each test, so its URL can change
     * and setUp must point the flags at it again.
     */
    @get:Rule val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bodies of /verify requests in arrival order; each verify() call takes exactly one of them.
     */
    private val sent = LinkedBlockingQueue<String>()
    /**
     * When true, every request other than /verify gets a 500 reply.
     */
    private var failUploads = false
    /**
     * The same instance is handed to vm, so tests can watch its documentLiveData for upload
     * results.
     */
    private val upload = ScanDocumentViewModel()
    private lateinit var skip: SkipNfcLiveData
    private lateinit var vm: ScanViewModel
    /**
     * A getter, not a stored value, because setUp replaces the AppConfig instance before each
     * test.
     */
    private val keys get() = AppConfig.getInstance().artifactFileKeys

    @Before fun setUp() {
        // Nulling the singletons makes getInstance() build fresh ones, so stored keys, skip flags
        // and scan results do not leak from one test into the next.
        AppConfig.instance = null
        DocumentScanner.instance = null
        SessionManager.sessionHolder.session.active = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Reading a clone leaves request.body unread for later takeRequest() callers,
                // which read it again.
                val body = request.body.clone().readUtf8()
                if (request.path == "/verify") return MockResponse().setBody("{\"status\":\"verified\",\"message\":\"ok\"}").also { sent += body }
                if (failUploads) return MockResponse().setResponseCode(500)
                // The artifact key appears as a bare multipart value between a blank line and a
                // CRLF; first{} throws when none matches, which fails the request. For example, a
                // FRONT upload is answered with fileKey "k-front".
                val type = ArtifactType.values().map { it.key }.first { body.contains("\r\n\r\n$it\r\n") }
                return MockResponse().setBody("{\"fileKey\":\"k-$type\"}")
            }
        }
        AppFlags.uploadUrl = server.url("/upload").toString()
        AppFlags.uploadKey = "secret"
        AppFlags.verificationUrl = server.url("/verify").toString()
        // Every optional feature starts switched off. The document provider describes an Oman card
        // with instructions and liveness on and NFC off, and the tests change these one at a time.
        AppFlags.nfcEnabled = false; AppFlags.nameSearchEnabled = false; AppFlags.numberSearchEnabled = false
        AppFlags.livenessEnabled = false; AppFlags.motionEnabled = false; AppFlags.activeLivenessEnabled = false
        AppFlags.BACK_DOC_TYPE = DocumentType.OTHER
        DocumentTypeProvider.documentKey = "oman_id"; DocumentTypeProvider.nfcEnabled = false
        DocumentTypeProvider.instructionsEnabled = true; DocumentTypeProvider.livenessEnabled = true
        DocumentTypeProvider.faceLivenessEnabled = false
        skip = SkipNfcLiveData()
        // ScanProcessor and the view model share one SkipNfcLiveData, so skip changes made through
        // vm are what the tests read from skip.
        vm = ScanViewModel(skip, ScanProcessor(skip, app), app, upload)
    }

    /**
     * A tiny bitmap is enough, because only the upload is checked, not the pixels.
     */
    private fun bitmap() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /**
     * Polls for up to 5 seconds. Each round drains the main looper so that posted LiveData values
     * and main-thread callbacks from uploads run. check() fails the test on timeout.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Hands a photo, or null, to the handler as if the camera screen had captured it. The handler
     * must finish that screen. Returns the class of the next started activity and the document-key
     * extra it carried.
     */
    private fun capture(photo: Bitmap?): List<String?> {
        val activity = Robolectric.buildActivity(CameraXLiveActivity::class.java).setup().get()
        CaptureResultHandler(ArtifactScanner(app, vm), activity).onBitmapCaptured(photo)
        assertTrue(activity.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        return listOf(next.component!!.className, next.getStringExtra(app.getString(R.string.doc_key)))
    }

    /**
     * Runs the metadata step with fixed coordinates 23.6/58.5 and the given city and country,
     * which passes the metadata to the lambda for this stage. appState becomes the BooleanRef the
     * lambda reads. Waits up to 5 seconds for the posted request and decodes it.
     */
    private fun verify(stage: Int, appState: Boolean = true, city: String? = null, country: String? = null): DocumentVerification {
        val lambda = DocumentVerificationLambda(vm, stage, Ref.BooleanRef().apply { element = appState }, VerifySDKManager.getInstance())
        MetaDataCallback(23.6, 58.5, ScanProcessor(skip, app), lambda).invoke(city, country)
        return Gson().fromJson(sent.poll(5, TimeUnit.SECONDS)!!, DocumentVerification::class.java)
    }

    @Test fun capturedPhotoWithNfcStartsNfcScreenAndUploadsItAsPhoto() {
        DocumentTypeProvider.nfcEnabled = true
        // With NFC enabled the next screen is the chip reader, and the photo is uploaded under the
        // PHOTO type.
        assertEquals(listOf(NfcActivity::class.java.name, "oman_id"), capture(bitmap()))
        await { keys.isNotEmpty() }
        assertEquals(mapOf(ArtifactType.PHOTO to "k-photo"), keys)
    }

    @Test fun withoutNfcLivenessSettingsChooseScreenAndNullPhotoUploadsNothing() {
        // Without NFC the instruction screen follows while liveness is on and not skipped;
        // skipping it, or disabling liveness, leads to the skip screen. Null photos start no
        // upload, so the server count stays 0 after the looper drains.
        assertEquals(listOf(LivenessInstructionActivity::class.java.name, "oman_id"), capture(null))
        AppConfig.getInstance().livenessSkipped = true
        assertEquals(listOf(SkipNfcLiveNessActivity::class.java.name, "oman_id"), capture(null))
        AppConfig.getInstance().livenessSkipped = false
        DocumentTypeProvider.livenessEnabled = false
        assertEquals(SkipNfcLiveNessActivity::class.java.name, capture(null)[0])
        assertEquals("oman_id", AppConfig.getInstance().documentKey)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, server.requestCount)
    }

    @Test fun frontAndBackUploadsStoreTheirDistinctKeys() {
        val scanner = ArtifactScanner(app, vm)
        // BitmapUploadCoroutine uploads as FRONT. Each of the two uploads stores its own distinct
        // key.
        BitmapUploadCoroutine(scanner, bitmap()).invokeSuspend()
        scanner.scanArtifact(bitmap(), ArtifactType.BACK)
        await { keys.size == 2 }
        assertEquals(mapOf(ArtifactType.FRONT to "k-front", ArtifactType.BACK to "k-back"), keys)
        val request = server.takeRequest()
        // Uploads carry the configured key in X-Api-Key and send the image as a multipart part
        // named file.
        assertEquals("secret", request.getHeader("X-Api-Key"))
        assertTrue(request.body.readUtf8().contains("name=\"file\"; filename="))
    }

    @Test fun uploadAnsweredWithAnErrorStoresNothing() {
        // A 500 reply becomes ScanDocumentResult.Error on documentLiveData, and no key is stored.
        failUploads = true
        ArtifactScanner(app, vm).scanArtifact(bitmap(), ArtifactType.FRONT)
        await { upload.documentLiveData.value != null }
        assertTrue(upload.documentLiveData.value is ScanDocumentResult.Error)
        assertTrue(keys.isEmpty())
    }

    @Test fun livenessSkipRulesAndClearing() {
        // Order is livenessSkipped, nfcSkipRequested, livenessRequired, enabled.
        fun state() = listOf(skip.livenessSkipped, skip.nfcSkipRequested, skip.livenessRequired, skip.enabled).map { it.value }
        AppFlags.livenessEnabled = true
        vm.onLivenessSkipChanged(true)
        // Skipping while liveness is enabled raises the first three flags; enabled stays false
        // until AppConfig also records liveness as skipped.
        assertEquals(listOf(true, true, true, false), state())
        vm.onLivenessSkipChanged(false)
        assertEquals(false, skip.livenessSkipped.value)
        AppConfig.getInstance().livenessSkipped = true
        vm.onLivenessSkipChanged(true)
        assertEquals(true, skip.enabled.value)
        // clear() calls onCleared on each stored view model, which must reset all four flags and
        // drop the observer on the upload LiveData.
        ViewModelStore().apply { put("scan", vm) }.clear()
        assertEquals(listOf(false, false, false, false), state())
        assertFalse(upload.documentLiveData.hasObservers())
    }

    @Test fun scanViewDataStartsSessionPostsStateAndResets() {
        AppConfig.getInstance().firstName = "AHMED"
        // Constructing ScanViewData starts a session and seeds firstName from AppConfig; the other
        // fields start empty.
        val data = ScanViewData()
        assertTrue(SessionManager.sessionHolder.session.active)
        assertEquals(listOf("AHMED", "", ""), listOf(data.firstName.value, data.lastName.value, data.documentNumber.value))
        data.setProgress(40); data.beginRefresh(); data.setErrorMessage("blurred")
        // The setters post their values, so the looper must drain before they can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(40, true, "blurred"), listOf(data.progress.value, data.isRefreshing.value, data.errorMessage.value))
        data.stepIndex.value = 2
        // reset() ends the session and clears every field except firstName; stepIndex returns to
        // 0.
        data.reset()
        assertFalse(SessionManager.sessionHolder.session.active)
        assertEquals(listOf("AHMED", null, false, 0, null),
            listOf(data.firstName.value, data.lastName.value, data.isRefreshing.value, data.stepIndex.value, data.errorMessage.value))
    }

    @Test fun verificationAfterMrzReadAndUploadsReachesServerAndReplyIsKept() {
        val zone = TimeZone.getDefault()
        // A non-UTC default zone shows that dateTime is written in UTC: the parsed time must lie
        // within a minute of sending.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Muscat"))
        try {
            AppFlags.nameSearchEnabled = true
            AppFlags.BACK_DOC_TYPE = DocumentType.OMAN_ID
            MrzParser(CameraXLiveData(), DocumentScanner.instance()).apply {
                processFrontText("SULTANATE OF OMAN\nMINISTRY IDENTITY\nCARD")
                processTextLines(arrayOf("IDOMN1234567890<<<<<<<<<<<<<<<", "9001154M3001012OMN<<<<<<<<<<<4", "ALHARTHI<<AHMED<<<<<<<<<<<<<<<"))
            }
            val scanner = ArtifactScanner(app, vm)
            scanner.scanArtifact(bitmap(), ArtifactType.FRONT)
            scanner.scanArtifact(bitmap(), ArtifactType.BACK)
            await { keys.size == 2 }
            val sentAt = System.currentTimeMillis()
            val v = verify(1, city = "Muscat", country = "Oman")
            // Only front and back were uploaded, so the other artifact keys are empty strings.
            // Stage 1 with appState true gives resultCode 1.
            assertEquals(Artifacts("k-front", "k-back", "", "", "", ""), v.artifacts)
            assertEquals(1, v.resultCode)
            assertEquals(listOf("123456789", "IDOMN1234567890<<<<<<<<<<<<<<<"), v.mainData.scan.run { listOf(documentNumber, mrzText.lines()[0]) })
            val m = v.metaData
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
            assertTrue(Math.abs(utc.parse(m.dateTime)!!.time - sentAt) < 60_000)
            assertEquals(listOf(Location(23.6, 58.5), "Muscat", "Oman", "Android", Build.VERSION.RELEASE, AppConfig.getInstance().deviceId(), Build.MODEL, "Male"),
                listOf(m.location, m.city, m.country, m.osName, m.osVersion, m.deviceId, m.deviceModel, m.gender))
            // The reply is stored asynchronously after the POST, so it needs its own wait.
            await { DocumentScanner.instance().verificationResult != null }
            assertEquals(VerificationResultData("verified", "ok"), DocumentScanner.instance().verificationResult)
        } finally {
            // Restores the zone so that later tests see the usual default.
            TimeZone.setDefault(zone)
        }
    }

    @Test fun livenessAndResultCodeFollowTheFlags() {
        AppFlags.livenessEnabled = true; AppFlags.motionEnabled = true; AppFlags.activeLivenessEnabled = true
        AppConfig.getInstance().livenessScore = 0.9
        // Nothing is reported until skip.livenessRequired is set, even with every liveness flag
        // on.
        assertEquals(Liveness(), verify(1).mainData.liveness)
        skip.livenessRequired.value = true
        // Each boolean then follows its flag, and the score is the AppConfig score as text (0.9
        // becomes "0.9") while motion is on, or "0" otherwise.
        assertEquals(Liveness(true, true, "0.9"), verify(1).mainData.liveness)
        AppFlags.motionEnabled = false
        assertEquals(Liveness(false, true, "0"), verify(1).mainData.liveness)
        AppFlags.activeLivenessEnabled = false; AppFlags.motionEnabled = true
        assertEquals(Liveness(true, false, "0.9"), verify(1).mainData.liveness)
        // resultCode becomes 2 when appState is false, and also when liveness was skipped.
        assertEquals(2, verify(1, appState = false).resultCode)
        AppConfig.getInstance().livenessSkipped = true
        assertEquals(2, verify(1).resultCode)
    }

    @Test fun stageAndScanSkipRulesChooseTheMrzLines() {
        AppFlags.numberSearchEnabled = true
        val config = AppConfig.getInstance().apply { mrzLine1 = "L1"; mrzLine2 = "L2"; mrzLine3 = "L3"; documentNumber = "123" }
        assertEquals("L1\nL2", verify(2).mainData.scan.mrzText)
        assertEquals("L1\nL2\nL3", verify(3).mainData.scan.mrzText)
        config.scanSkipped = true
        // After a skipped scan, stage 1 keeps only the document number. Stage 4 sends an empty
        // Scan unless mrzAvailable is set, in which case all three lines are sent.
        assertEquals(Scan(documentNumber = "123"), verify(1).mainData.scan)
        assertEquals(Scan(), verify(4).mainData.scan)
        config.mrzAvailable = true
        assertEquals("L1\nL2\nL3", verify(4).mainData.scan.mrzText)
    }

    @Test fun environmentTableNumbersEachEnvironment() {
        val table = EnvironmentMapping.CASE_NUMBERS
        // CASE_NUMBERS is indexed by ordinal, so reordering the enum changes each environment's
        // number.
        assertEquals(listOf(1, 2, 3), VerifySdkEnvironment.values().map { table[it.ordinal] })
    }
}
