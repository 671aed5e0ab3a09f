/*
 * Reads DG1's five text fields by tag from the TLV that TlvRecord parsed in its constructor; an
 * accessor returns null when that tag is absent, and the text comes back as stored, not trimmed.
 */
package app.nfc

/** DG1 of the ID card's chip. */
class Dg1Record(bytes: ByteArray) : TlvRecord(bytes) {
    fun personNationalId() = text(PERSON_NATIONAL_ID_TAG)
    fun cardExpiry() = text(CARD_EXPIRY_TAG)
    fun personCityId() = text(PERSON_CITY_ID_TAG)
    fun issueDate() = text(ISSUE_DATE_TAG)
    fun cardSerialNumber() = text(CARD_SERIAL_NUMBER_TAG)

    companion object {
        const val PERSON_NATIONAL_ID_TAG = 0x5F01
        const val CARD_EXPIRY_TAG = 0x5F02
        const val PERSON_CITY_ID_TAG = 0x5F03
        const val ISSUE_DATE_TAG = 0x5F04
        const val CARD_SERIAL_NUMBER_TAG = 0x5F05
    }
}
