/*
 * Tests MrzParser, which reads ID-card sides in order. Front text sets the country flags and
 * activates the front side. Back OCR lines are then matched against that country's patterns,
 * repaired and stored in AppConfig and DocumentScanner. Progress and outcome appear on the
 * CameraXLiveData flags. Lines seen in earlier frames count toward a later read, and a front of
 * another kind restarts the back read. UAE cards also have a separate
 * checkIdentityCard/parseTextLines path that fills idNumber.
 */
package app.scan

import app.documentscan.CameraXLiveData
import app.session.AppConfig
import app.session.AppFlags
import app.session.DocumentScanner
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.Scan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MrzParserTest {
    /**
     * Three 30-character back lines of a TD1 Oman card.
     */
    private val om = arrayOf("IDOMN1234567890<<<<<<<<<<<<<<<", "9001154M3001012OMN<<<<<<<<<<<4", "ALHARTHI<<AHMED<<<<<<<<<<<<<<<")
    private val name = "ALHARTHI<<AHMED<<<<<<<<<<<<<<<"
    private lateinit var vm: CameraXLiveData
    private lateinit var parser: MrzParser
    private val cfg get() = AppConfig.config

    @Before fun reset() {
        AppConfig.instance = null
        DocumentScanner.instance = null
        AppFlags.BACK_DOC_TYPE = DocumentType.OMAN_ID
        vm = CameraXLiveData()
        parser = MrzParser(vm, DocumentScanner.instance())
    }

    /**
     * Sets the expected document type before the front text is processed.
     */
    private fun front(type: DocumentType, text: String) {
        AppFlags.BACK_DOC_TYPE = type
        parser.processFrontText(text)
    }

    /**
     * A complete read sets success and done, stores the number in both AppConfig and
     * DocumentScanner, and records the sex letter.
     */
    private fun assertRead(number: String, sex: String) {
        assertEquals(true, vm.success.value)
        assertEquals(true, vm.done.value)
        assertEquals(number, cfg.docNumber)
        assertEquals(number, DocumentScanner.instance().documentNumber)
        assertEquals(sex, cfg.sex)
    }

    @Test fun omanFrontThenBackIsStoredAndBuildsScan() {
        front(DocumentType.OMAN_ID, "SULTANATE OF OMAN\nMINISTRY IDENTITY\nCARD")
        assertEquals(true, cfg.isOman)
        parser.processTextLines(om)
        assertRead("123456789", "M")
        assertEquals(om.toList(), listOf(cfg.mrzLine1, cfg.mrzLine2, cfg.mrzLine3))
        // The "<<" between surname and given name becomes two spaces.
        assertEquals("ALHARTHI  AHMED", cfg.fullName)
        val scan = ScanProcessor.buildScan(om.toList())
        assertEquals(om.joinToString("\n"), scan.mrzText)
        assertEquals(listOf("123456789", "ALHARTHI  AHMED", "Male"), listOf(scan.documentNumber, scan.fullName, scan.gender))
        assertEquals(listOf("900115", "300101"), listOf(scan.dateOfBirth, scan.expiryDate))
    }

    @Test fun uaeBackUsesItsOwnPatterns() {
        front(DocumentType.UAE_ID, "UNITED ARAB EMIRATES\nIDENTITY CARD")
        parser.processTextLines(arrayOf("IDARE<<<<<<<<<5123456789<<<<<<", "9001154F3001012345<<<<<<<<<<<6", "ALNUAIMI<<FATIMA<<<<<<<<<<<<<<"))
        assertRead("123456789", "F")
        // UAE back lines are stored as read, and no country code is set.
        assertEquals("IDARE<<<<<<<<<5123456789<<<<<<", cfg.mrzLine1)
        assertNull(cfg.countryCode)
    }

    @Test fun kuwaitBackTakesTwelveDigitCivilNumber() {
        front(DocumentType.KUWAIT_ID, "STATE OF KUWAIT\nCIVIL ID CARD")
        parser.processTextLines(arrayOf("IDKWT1234567890290010112345<<<", "9001154M3001012KWT<<<<<<<<<<<4", "ALMUTAIRI<<CHAD<<<<<<<<<<<<<<<"))
        assertRead("290010112345", "M")
        assertEquals("ALMUTAIRI  CHAD", cfg.fullName)
    }

    @Test fun uaeIdentityCardCheckAndParseFillTheScan() {
        parser.checkIdentityCard("UNITED ARAB EMIRATES\nIDENTITY CARD")
        assertEquals(true, vm.documentDetected.value)
        val lines = arrayOf("ILARE1234567890784199012345671", "9001154F3001012ARE<<<<<<<<<<<4", "ALNUAIMI<<FATIMA<<<<<<<<<<<<<<")
        parser.parseTextLines(lines)
        assertEquals(true, vm.mrzComplete.value)
        // The fifteen-digit optional data is grouped 3-4-7-1 with dashes: 784199012345671 becomes
        // 784-1990-1234567-1.
        assertEquals("784-1990-1234567-1", vm.idNumber.value)
        assertEquals(Scan(lines.joinToString("\n"), "784199012345671", "IL", "300101", "900115", "ALNUAIMI  FATIMA",
            "ARE", "ARE", "Female", "123456789"), ScanProcessor.buildScan(lines.toList()))
    }

    @Test fun missingHeaderWrongLengthOrNoFrontStoreNothing() {
        // Each case stores nothing: back lines with no front first, a front without the
        // identity-card header, a name line one character short, a header without the UAE country
        // name, or a single line.
        parser.processTextLines(om)
        assertEquals(false, vm.success.value)
        front(DocumentType.OMAN_ID, "SULTANATE OF OMAN\nPASSPORT")
        assertEquals(false, vm.frontActive.value)
        assertNull(cfg.isOman)
        front(DocumentType.OMAN_ID, "SULTANATE OF OMAN\nIDENTITY\nCARD")
        parser.processTextLines(arrayOf(om[0], om[1], name.dropLast(1)))
        assertEquals(false, vm.success.value)
        assertEquals(listOf(null, null, null, null), listOf(cfg.mrzLine1, cfg.mrzLine2, cfg.mrzLine3, cfg.docNumber))
        parser.checkIdentityCard("REPUBLIC OF NOWHERE")
        assertEquals(false, vm.documentDetected.value)
        assertNull(cfg.isUae)
        parser.checkIdentityCard("UNITED ARAB EMIRATES")
        parser.parseTextLines(arrayOf("9001154F3001012ARE<<<<<<<<<4"))
        assertEquals(false, vm.documentDetected.value)
        assertNull(cfg.mrzLine2)
    }

    @Test fun ocrFillerAndLookAlikesAreRepaired() {
        front(DocumentType.OMAN_ID, "SULTANATE OF OMAN\nIDENTITY\nCARD")
        // O read inside digit fields becomes 0, 0MN becomes OMN, and the short line is padded to
        // 30. Stray C and KSK among the name filler become "<".
        parser.processTextLines(arrayOf(om[0], "9OO1154M30010120MN<<<<<<<<<0", "ALHARTHI<<AHMED<<<<C<<<<<<<KSK"))
        assertEquals(true, vm.success.value)
        assertEquals("9001154M3001012OMN<<<<<<<<<<<0", cfg.mrzLine2)
        assertEquals(name, cfg.mrzLine3)
        assertEquals("ALHARTHI  AHMED", cfg.fullName)
    }

    @Test fun linesFromEarlierFramesCountAndBahrainFillerIsCleared() {
        front(DocumentType.BAHRAIN_ID, "KINGDOM OF BAHRAIN\nIDENTITY CARD")
        // A lone name line fails but is kept; the next frame supplies the other two, a blank line
        // is ignored, and the read completes.
        parser.processTextLines(arrayOf(name))
        assertEquals(false, vm.success.value)
        assertEquals(false, vm.backActive.value)
        parser.processTextLines(arrayOf(" ", "IDBHR1234567890<<<<<<<<<<<<KSK", "9001154M3001012BHR<<<<<<<<<<<4"))
        assertRead("123456789", "M")
        assertEquals("IDBHR1234567890<<<<<<<<<<<<<<<", cfg.mrzLine1)
    }

    @Test fun qatarFrontInvalidatesSoTheBackReadStartsOver() {
        front(DocumentType.QATAR_ID, "STATE OF QATAR\nRESIDENCY PERMIT")
        // A Qatar front sets qatarFlag but leaves the front and valid flags off and the read not
        // done.
        assertEquals(listOf(true, false, false, false), listOf(cfg.qatarFlag, cfg.isOman, vm.frontActive.value, vm.validActive.value))
        assertEquals(false, vm.done.value)
        // A back frame under another country's header turns the front active again, stores no
        // number, and raises the name, number and back flags.
        parser.processTextLines(arrayOf("KINGDOM OF BAHRAIN", om[0], "9001154M3001012BHR<<<<<<<<<<<4", name))
        assertEquals(true, vm.frontActive.value)
        assertEquals(false, vm.success.value)
        assertNull(vm.docNumber.value)
        assertEquals(listOf(true, true, true), listOf(vm.nameActive.value, vm.docActive.value, vm.backActive.value))
    }
}
