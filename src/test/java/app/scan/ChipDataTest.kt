/*
 * Tests the decoding of chip data and passport results. tlv and group build BER-TLV data groups by
 * hand, and VerificationNfcTest also uses them. ScanProcessor.readNfc maps fields of groups 1, 5,
 * 11, 13 and 14 into NFC, or shows a toast and returns null on malformed data.
 * PassportResultMapper fills a ScanRecord from a Passport and signals completion only after
 * publishing. Smaller cases cover unescaping, blank-field rules and date formats.
 */
package app.scan

import android.os.Looper
import android.widget.Toast
import app.documentscan.ScanViewData
import app.documentscan.SkipNfcLiveData
import app.nfc.Dg2Record
import app.session.*
import nashid.verify.sdk.model.*
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Writes one tag byte, or two when the tag exceeds 0xFF. Lengths under 128 take one byte; longer
 * ones take 0x81 plus one byte, so values must stay under 256 bytes. For example, a 200-byte value
 * gets 81 C8.
 */
fun tlv(tag: Int, v: ByteArray): ByteArray =
    (if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())) +
        (if (v.size < 128) byteArrayOf(v.size.toByte()) else byteArrayOf(0x81.toByte(), v.size.toByte())) + v

/** Fields in tag order 0x5F01, 0x5F02, ... */
fun group(vararg f: String) =
    tlv(0x61, f.withIndex().fold(ByteArray(0)) { a, (i, s) -> a + tlv(0x5F01 + i, s.toByteArray()) })

@RunWith(RobolectricTestRunner::class)
class ChipDataTest {
    private val skip = SkipNfcLiveData()
    private val processor get() = ScanProcessor(skip, RuntimeEnvironment.getApplication())
    // A passport MRZ with document code P, for cases where only passport mapping matters.
    private val td3 = MRZInfo("P", "OMN", "DOE", "JANE", "P1234567", "OMN", "900101", Gender.FEMALE, "310101", "")

    @Before fun reset() {
        AppConfig.instance = null
        SessionManager.sessionHolder.session.active = false
        ScanResultPublisher.result.value = null
    }

    @Test fun readNfcPutsEachDataGroupFieldInPlace() {
        AppConfig.config.dataGroups.putAll(mapOf(
            1 to group("\\u0041\\u0042", "300101", "MCT", "\u0000 200101 ", "SN1\u0000"),
            5 to group("C9", "North"),
            11 to group("1234", "< <", "RES", "O+", "240101", "Muscat", "310101"),
            13 to group("Sur", "OMN"),
            14 to group("V2", "R2", "R3")))
        assertEquals(NFC("North", "240101", "Muscat", "O+", "V2", "OMN", "1234", "AB", "300101", "MCT", "200101",
            "", "SN1", "C9", "R2", "", "RES", "R3", "Sur", "310101", ""), processor.readNfc())
    }

    @Test fun readNfcOfTruncatedGroupToastsAndGivesNull() {
        // Dropping the last byte leaves the outer length longer than the data, so readNfc shows a
        // long toast and returns null.
        AppConfig.config.dataGroups[13] = group("Sur", "OMN").dropLast(1).toByteArray()
        assertNull(processor.readNfc())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test fun enableSkipNfcSetsEnabled() {
        processor.enableSkipNfc()
        assertEquals(true, skip.enabled.value)
    }

    @Test fun postProgressReachesTheViewModel() {
        val view = ScanViewData()
        // Progress is posted, so the main looper must drain before the value shows.
        PassportResultMapper(ScanSession(view, ScanRecord()) {}, td3).postProgress(40)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(40, view.progress.value)
    }

    @Test fun publishPassportMapsTd1AndCompletesAfterPublishing() {
        val td1 = MRZInfo("I", "OMN", "A12345678", "", "850315", Gender.MALE, "300101", "OMN", "", "DOE", "JOHN<PAUL")
        val record = ScanRecord()
        var publishedAtComplete: ScanRecord? = null
        // The completion callback drains the looper itself, to prove the result was already
        // published when completion ran.
        val session = ScanSession(ScanViewData(), record) {
            shadowOf(Looper.getMainLooper()).idle()
            publishedAtComplete = ScanResultPublisher.result.value
        }
        PassportResultMapper(session, td1).publishPassport(Passport().apply {
            personDetails = td1
            verificationStatus = "OK"
            additionalPersonDetails = AdditionalPersonDetails().apply {
                nameOfHolder = "null DOE JOHN"; fullDateOfBirth = "19850315"; telephone = "99"
            }
            additionalDocumentDetails = DG12File("ROP", "20200101", null, null, null, null, null, null, null)
        })
        assertSame(record, publishedAtComplete)
        assertEquals(DocumentType.OMAN_ID, record.documentType)
        with(record.documentData) {
            // A TD1 card from OMN maps to OMAN_ID. "<" between given names becomes a space, and
            // YYMMDD dates become dd/MM/yyyy, so 850315 becomes 15/03/1985.
            assertEquals(listOf("JOHN PAUL", "DOE", "A12345678", "15/03/1985", "01/01/2030", "OMN", "MALE"),
                listOf(firstName, lastName, documentNumber, dateOfBirth, expiryDate, nationality, gender))
        }
        // The "null " prefix is dropped from the holder name, and DG12's yyyyMMdd issue date is
        // reformatted as well.
        with(record.personDetails) { assertEquals(listOf("DOE JOHN", "15/03/1985", "99"), listOf(nameOfHolder, fullDateOfBirth, telephone)) }
        assertEquals(listOf("ROP", "01/01/2020"), listOf(record.step.issuingAuthority, record.step.issueDate))
    }

    @Test fun passportWithoutAdditionalDetailsKeepsEarlierPersonDetails() {
        val earlier = AdditionalPersonDetails()
        val record = ScanRecord().apply { personDetails = earlier }
        PassportResultMapper(ScanSession(ScanViewData(), record) {}, td3)
            .publishPassport(Passport().apply { personDetails = td3; verificationStatus = "OK" })
        assertEquals(DocumentType.INTERNATIONAL_PASSPORT, record.documentType)
        assertEquals("JANE", record.documentData.firstName)
        // Without additional details, the earlier personDetails object is kept as is.
        assertSame(earlier, record.personDetails)
    }

    @Test fun tlvReadsNestedGroupsAndLongLengths() {
        val long = "x".repeat(200)
        // The 200-byte value forces the long-length form, and tag 5F02 is still found inside the
        // nested 0x71 element.
        val dg2 = Dg2Record(tlv(0x61, tlv(0x71, tlv(0x5F02, long.toByteArray())) + tlv(0x5F01, "7".toByteArray())))
        assertEquals(listOf("7", long), listOf(dg2.money(), dg2.signature()))
    }

    @Test fun escapingAndEmptyFieldRules() {
        assertEquals("A-J x", SessionManager.getInstance().unescape("\\u0041-\\u004a x"))
        assertEquals("12", AppConfig.config.normalize("\u0000 12\t"))
        // A value counts as empty when it holds only filler, spaces and NULs; one real letter is
        // enough to make it non-empty.
        assertTrue(AppConfig.config.isEmptyField("< <\u0000"))
        assertFalse(AppConfig.config.isEmptyField("<A"))
    }

    @Test fun dateFormats() {
        // An impossible month such as 13 is returned unchanged, and null stays null.
        assertEquals(listOf("15/03/1985", "01/01/2030", "851332", null),
            listOf("850315", "300101", "851332", null).map { DateConverter.formatMrzDate(it) })
        assertEquals("15/03/1985", DateConverter.formatFullDate("19850315"))
    }
}
