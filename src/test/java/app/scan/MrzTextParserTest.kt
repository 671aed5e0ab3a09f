/*
 * Tests MrzTextParser, which takes whole OCR text blocks. Header text decides between the Saudi
 * and Oman ID-card flags in AppConfig. A later three-line MRZ block of full-length lines fills
 * number, dates, name and gender, and clears the pending flags. handleIdCardText resets the scan
 * at once on a recognised header, and otherwise only after more than three misses.
 */
package app.scan

import app.documentscan.CameraXLiveData
import app.session.AppConfig
import app.session.AppFlags
import app.session.DocumentScanner
import nashid.verify.sdk.model.DocumentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MrzTextParserTest {
    private lateinit var vm: CameraXLiveData
    private lateinit var parser: MrzTextParser
    private val cfg get() = AppConfig.config

    @Before fun reset() {
        AppConfig.instance = null
        DocumentScanner.instance = null
        AppFlags.BACK_DOC_TYPE = DocumentType.OTHER
        vm = CameraXLiveData()
        parser = MrzTextParser(vm, DocumentScanner.instance())
    }

    @Test fun saudiFrontThenMrzFillsNumberDatesAndName() {
        parser.parseMrzLines("KINGDOM OF SAUDI ARABIA\nNATIONAL ID CARD")
        assertEquals(true, cfg.isSaudiIdCard)
        parser.parseMrzLines("IDSAU123456789K<<<<<<<<<<<<<<<\n9001154M3001012SAU<<<<<<<<<<<4\nALGHAMDI<<CHAD<<<<<C<<<<<<<<<K\n")
        assertEquals("123456789", vm.documentNumber.value)
        assertEquals(listOf("900115", "300101"), listOf(vm.dateOfBirth.value, vm.expiryDate.value))
        assertEquals("900115", DocumentScanner.instance().birthDate)
        // Stray C and K among the name filler are dropped, leaving one space between surname and
        // given name.
        assertEquals("ALGHAMDI CHAD", cfg.fullName)
        assertEquals("M", cfg.gender)
        assertEquals(listOf(false, false, false), listOf(vm.firstLinePending.value, vm.secondLinePending.value, vm.namePending.value))
    }

    @Test fun residentCardAndOtherTextAreNotSaudi() {
        parser.parseMrzLines("MINISTRY OF INTERIOR\nRESIDENT IDENTITY")
        // Resident-identity text sets the Oman flag, not the Saudi one; unknown text sets neither
        // and leaves loading off.
        assertEquals(listOf(false, true), listOf(cfg.isSaudiIdCard, cfg.isOmanIdCard))
        AppConfig.instance = null
        parser.parseMrzLines("REPUBLIC OF NOWHERE")
        assertEquals(listOf(false, false), listOf(cfg.isSaudiIdCard, cfg.isOmanIdCard))
        assertEquals(false, vm.isLoading.value)
    }

    @Test fun wrongLengthLinesAreSkipped() {
        cfg.isSaudiIdCard = true
        // Lines one character short of 30 are skipped, so nothing is stored and the first line
        // stays pending.
        parser.parseMrzLines("IDSAU123456789K<<<<<<<<<<<<<<\n9001154M3001012SAU<<<<<<<<<<4")
        assertNull(vm.documentNumber.value)
        assertNull(cfg.mrzLine1)
        assertEquals(true, vm.firstLinePending.value)
    }

    @Test fun handleIdCardTextResetsAfterHeaderOrThreeMisses() {
        vm.documentNumber.value = "1"
        parser.handleIdCardText("KINGDOM OF SAUDI ARABIA\nNATIONAL ID CARD")
        assertEquals(true, cfg.resetScan)
        assertNull(vm.documentNumber.value)
        AppConfig.instance = null
        vm.documentNumber.value = "1"
        // Three misses keep the state; the fourth resets it and sets attemptCount back to 0.
        repeat(3) { parser.handleIdCardText("blur") }
        assertEquals(false, cfg.resetScan)
        assertEquals("1", vm.documentNumber.value)
        parser.handleIdCardText("blur")
        assertEquals(true, cfg.resetScan)
        assertNull(vm.documentNumber.value)
        assertEquals(0, parser.attemptCount)
    }
}
