/*
 * Runs the host app's side of one verification from start to end: it points the global AppFlags at
 * the server, feeds recognised card text to MrzParser, scans one bitmap as the front artifact,
 * then submits location data through MetaDataCallback. The steps share state through AppFlags,
 * AppConfig.config and the DocumentScanner singleton, whose verificationResult is read at the end.
 */
package example

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import app.documentscan.ArtifactScanner
import app.documentscan.CameraXLiveData
import app.documentscan.DocumentVerificationLambda
import app.documentscan.ScanDocumentViewModel
import app.documentscan.ScanViewModel
import app.documentscan.SkipNfcLiveData
import app.scan.MetaDataCallback
import app.scan.MrzParser
import app.scan.ScanProcessor
import app.session.AppConfig
import app.session.AppFlags
import app.session.ArtifactType
import app.session.DocumentScanner
import kotlin.jvm.internal.Ref
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.DocumentType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: the host app's part of a verification, run under Robolectric as the
 * Android host, against the stub server (stubs/VerificationServer.java) at -Dstub.url.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() {
        // Without -Dstub.url the run goes to loopback on port 8099.
        val server = System.getProperty("stub.url", "http://127.0.0.1:8099")
        AppFlags.BACK_DOC_TYPE = DocumentType.OMAN_ID
        AppFlags.nameSearchEnabled = true
        AppFlags.uploadUrl = "$server/upload"
        AppFlags.uploadKey = "example-key"
        AppFlags.verificationUrl = "$server/verify"

        // What the camera's text recogniser would read from the card's front and back
        val back = arrayOf("IDOMN1234567890<<<<<<<<<<<<<<<", "9001154M3001012OMN<<<<<<<<<<<4", "ALHARTHI<<AHMED<<<<<<<<<<<<<<<")
        // The parser gets the same DocumentScanner singleton whose verificationResult is awaited
        // at the end.
        val parser = MrzParser(CameraXLiveData(), DocumentScanner.instance())
        parser.processFrontText("SULTANATE OF OMAN\nMINISTRY OF INTERIOR IDENTITY\nCARD")
        parser.processTextLines(back)
        println("Scan: " + ScanProcessor.buildScan(back.toList()))

        // A photo the camera would take
        val app = RuntimeEnvironment.getApplication()
        val skip = SkipNfcLiveData()
        val processor = ScanProcessor(skip, app)
        // One SkipNfcLiveData is shared by the processor and the view model.
        val viewModel = ScanViewModel(skip, processor, app, ScanDocumentViewModel())
        val photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
        ArtifactScanner(app, viewModel).scanArtifact(photo, ArtifactType.FRONT)
        // Polls until a key for FRONT has been stored, so the verification below starts only once
        // the scan has recorded its file key.
        waitFor { AppConfig.config.artifactFileKeys[ArtifactType.FRONT] }
        println("File key: " + AppConfig.config.artifactFileKeys[ArtifactType.FRONT])

        // Where the location service would put the device
        val submit = DocumentVerificationLambda(viewModel, 1, Ref.BooleanRef().apply { element = true }, VerifySDKManager.getInstance())
        MetaDataCallback(23.588, 58.3829, processor, submit).invoke("Muscat", "Oman")
        println("Reply: " + waitFor { DocumentScanner.instance().verificationResult })
    }

    /**
     * Tries up to 100 times: runs what is queued on Robolectric's main looper, returns the first
     * non-null value, else sleeps 100 ms; about ten seconds with no value ends in an
     * IllegalStateException from error.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        error("no answer from the server")
    }
}
