/*
 * Builds a multipart form with the file part and a type field, POSTs it asynchronously, and turns
 * the reply into a file-key result or an error. Both the failure path and the reply path end in
 * deliver, which moves the result to the main thread before it reaches observers of
 * documentLiveData.
 */
package app.documentscan

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.session.ArtifactType
import java.io.IOException
import nashid.verify.sdk.model.ScanDocumentResult
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** Uploads artifacts to the server; each reply lands on [documentLiveData] on the main thread. */
class ScanDocumentViewModel : ViewModel() {
    private val results = MutableLiveData<ScanDocumentResult>()
    val documentLiveData: LiveData<ScanDocumentResult> get() = results
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** POSTs the file part with its type; the reply's `fileKey` comes back under that type. */
    fun uploadDocument(url: String, key: String?, part: MultipartBody.Part, typeKey: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addPart(part)
            .addFormDataPart("type", typeKey)
            .build()
        // The X-Api-Key header is added only when a key is given; a null key sends the request
        // without it.
        val request = Request.Builder().url(url).post(body)
            .apply { if (key != null) header("X-Api-Key", key) }
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(ScanDocumentResult.Error(e.toString()))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body is read; a missing body becomes an empty
                // string.
                val text = response.use { it.body?.string() ?: "" }
                val result = try {
                    // A non-2xx reply is thrown here so that the catch below reports it as an
                    // Error carrying the status code and body text.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $text")
                    // first throws when no ArtifactType has this key, e.g. "selfie", and the catch
                    // turns that into an Error too.
                    val type = ArtifactType.values().first { it.key == typeKey }
                    // JSONObject and getString throw on a body that isn't JSON or lacks fileKey,
                    // e.g. {"key":"x"}, which also ends as an Error.
                    ScanDocumentResult.FileKeyResult(JSONObject(text).getString("fileKey"), type)
                } catch (e: Exception) {
                    ScanDocumentResult.Error(e.toString())
                }
                deliver(result)
            }
        })
    }

    // Each result is set on the main thread in turn, so none is lost as postValue could lose one.
    private fun deliver(result: ScanDocumentResult) {
        mainHandler.post { results.value = result }
    }
}
