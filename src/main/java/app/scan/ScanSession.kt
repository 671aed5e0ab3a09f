/*
 * Bundles the view data, the record to fill and a callback; it holds them and calls nothing
 * itself.
 */
package app.scan

import app.documentscan.ScanViewData
import app.session.ScanRecord

/** One chip read: the screen's data, the result being filled and who is told when it is done. */
class ScanSession(
    val viewModel: ScanViewData,
    val scanResult: ScanRecord,
    val callback: Callback
) {
    fun interface Callback {
        fun onComplete()
    }
}
