/*
 * Reads DG5's two text fields by tag; absent tags give null.
 */
package app.nfc

/** DG5 of the ID card's chip. */
class Dg5Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun cardNumber() = text(CARD_NUMBER_TAG)
    fun region() = text(REGION_TAG)

    companion object {
        const val CARD_NUMBER_TAG = 0x5F01
        const val REGION_TAG = 0x5F02
    }
}
