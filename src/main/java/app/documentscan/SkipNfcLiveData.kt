/*
 * Four observable flags that start false; reset sets all four back to false through setValue, so
 * it must run on the main thread.
 */
package app.documentscan

import androidx.lifecycle.MutableLiveData

/** Whether NFC and liveness are skipped or still required. */
class SkipNfcLiveData {
    val enabled = MutableLiveData(false)
    val livenessSkipped = MutableLiveData(false)
    val nfcSkipRequested = MutableLiveData(false)
    val livenessRequired = MutableLiveData(false)

    fun reset() {
        enabled.value = false
        livenessSkipped.value = false
        nfcSkipRequested.value = false
        livenessRequired.value = false
    }
}
