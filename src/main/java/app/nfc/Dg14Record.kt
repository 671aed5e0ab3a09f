/*
 * Reads DG14's three text fields by tag from the parsed TLV; each accessor returns null when its
 * tag isn't present.
 */
package app.nfc

/** DG14 of the ID card's chip. */
class Dg14Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun versionNumber() = text(VERSION_NUMBER_TAG)
    fun reserveInfo2() = text(RESERVE_INFO_2_TAG)
    fun reserveInfo3() = text(RESERVE_INFO_3_TAG)

    companion object {
        const val VERSION_NUMBER_TAG = 0x5F01
        const val RESERVE_INFO_2_TAG = 0x5F02
        const val RESERVE_INFO_3_TAG = 0x5F03
    }
}
