/*
 * Reads DG11's seven text fields by tag from the TLV parsed in TlvRecord; each accessor returns
 * null when its tag is absent.
 */
package app.nfc

/** DG11 of the ID card's chip. */
class Dg11Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun cardPin() = text(CARD_PIN_TAG)
    fun personGoveId() = text(PERSON_GOVE_ID_TAG)
    fun residency() = text(RESIDENCY_TAG)
    fun bloodType() = text(BLOOD_TYPE_TAG)
    fun processingDate() = text(PROCESSING_DATE_TAG)
    fun processingPlace() = text(PROCESSING_PLACE_TAG)
    fun personExpiry() = text(PERSON_EXPIRY_TAG)

    companion object {
        // The tag numbers are looked up only in this record's own bytes, so other record classes
        // reuse them without clash.
        const val CARD_PIN_TAG = 0x5F01
        const val PERSON_GOVE_ID_TAG = 0x5F02
        const val RESIDENCY_TAG = 0x5F03
        const val BLOOD_TYPE_TAG = 0x5F04
        const val PROCESSING_DATE_TAG = 0x5F05
        const val PROCESSING_PLACE_TAG = 0x5F06
        const val PERSON_EXPIRY_TAG = 0x5F07
    }
}
