/*
 * Reads DG2's two text fields by tag; an absent tag gives null.
 */
package app.nfc

/** DG2 of the ID card's chip. */
class Dg2Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun money() = text(MONEY_TAG)
    fun signature() = text(SIGNATURE_TAG)

    companion object {
        const val MONEY_TAG = 0x5F01
        const val SIGNATURE_TAG = 0x5F02
    }
}
