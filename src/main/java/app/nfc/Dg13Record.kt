/*
 * Reads DG13's two text fields by tag; an absent tag gives null.
 */
package app.nfc

/** DG13 of the ID card's chip. */
class Dg13Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun birthPlace() = text(BIRTH_PLACE_TAG)
    fun nationality() = text(NATIONALITY_TAG)

    companion object {
        const val BIRTH_PLACE_TAG = 0x5F01
        const val NATIONALITY_TAG = 0x5F02
    }
}
