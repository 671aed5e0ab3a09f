/*
 * Serializes a verification to JSON, POSTs it asynchronously and, on a 2xx reply, parses the body
 * into the shared result holder; failures and refusals are only logged.
 */
package nashid.verify.sdk

import app.documentscan.VerificationSubmitter
import app.session.AppFlags
import app.session.DocumentScanner
import app.session.LoggerFactory
import com.google.gson.GsonBuilder
import java.io.IOException
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.VerificationResultData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends each verification as JSON to [AppFlags.verificationUrl]; the server's reply is kept in
 * the result holder, `DocumentScanner.instance().verificationResult`.
 */
class VerifySDKManager : VerificationSubmitter {
    private val client = OkHttpClient()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val logger = LoggerFactory.getLogger("VerifySDKManager")

    override fun submitVerification(request: DocumentVerification) {
        val body = gson.toJson(request).toRequestBody("application/json".toMediaType())
        // The !! throws on the caller's thread when verificationUrl is unset, before any request
        // is sent.
        val call = client.newCall(Request.Builder().url(AppFlags.verificationUrl!!).post(body).build())
        // Callbacks run on an OkHttp thread, so the result holder is written off the main thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logger.d("Verification not sent: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body is read; a missing body becomes an empty
                // string.
                val text = response.use { it.body?.string() ?: "" }
                if (response.isSuccessful) {
                    DocumentScanner.instance().verificationResult = gson.fromJson(text, VerificationResultData::class.java)
                } else {
                    logger.d("Verification refused: HTTP ${response.code} $text")
                }
            }
        })
    }

    companion object {
        private val manager = VerifySDKManager()

        @JvmStatic fun getInstance() = manager
    }
}
