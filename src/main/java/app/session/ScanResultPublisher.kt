/*
 * publish uses postValue, so any thread may call it, but two posts made before the main thread
 * runs deliver only the later record.
 */
package app.session

import androidx.lifecycle.MutableLiveData

/** Hands each chip result to the host, which observes [result]. */
class ScanResultPublisher {
    companion object {
        @JvmField val result = MutableLiveData<ScanRecord>()

        fun publish(scanRecord: ScanRecord) {
            result.postValue(scanRecord)
        }
    }
}
