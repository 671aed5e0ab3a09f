/*
 * Reads OCR text from ID card frames, finds the card type, then pulls the MRZ fields out of it.
 * handleIdCardText checks for header phrases and, once a header is found or three misses have been
 * counted, clears the live values and resets the flags in the shared AppConfig.config.
 * parseMrzLines works in two phases keyed on AppConfig.config.isSaudiIdCard. While that flag is
 * false it searches the joined text for header phrases to set a card-type flag. After that, each
 * 30-character line is matched against three patterns, and the fields go into AppConfig.config,
 * cameraXLiveData and scanDocument.
 */
package app.scan

import app.documentscan.CameraXLiveData
import app.session.AppConfig
import app.session.DocumentScanner
import java.util.Locale
import java.util.regex.Pattern

/**
 * MrzTextParser — reads the OCR text of an ID card, detects the card type
 * and extracts the MRZ fields into the scan state.
 */
class MrzTextParser(
    val cameraXLiveData: CameraXLiveData,
    val scanDocument: DocumentScanner
) {

    /**
     * Counts header misses in handleIdCardText. The values run 0→1→2→3, so the fourth call resets
     * the state whether or not a header is present.
     */
    var attemptCount = 0

    // ─────────────────────────────────────────────────────────
    // Looks for the ID card header; resets the scan state once it is
    // found or after repeated misses
    // ─────────────────────────────────────────────────────────
    fun handleIdCardText(originalText: String) {
        // Spaces are removed before newlines become spaces, so "National ID Card" on one line
        // becomes "NATIONALIDCARD", while a phrase split across two lines gets a space inside it
        // and does not match.
        val rawText = originalText.replace(" ", "")
            .uppercase(Locale.getDefault())
            .replace("\n", " ")
            .uppercase(Locale.getDefault())

        // A header needs both an issuer phrase and a card-type phrase, so "MINISTRYOFINTERIOR" on
        // its own is not enough.
        val cardHeaderFound = (
            rawText.contains("KINGDOMOFSAUDIARABIA") || rawText.contains("MINISTRYOFINTERIOR")
        ) && (rawText.contains("NATIONALIDCARD") || rawText.contains("RESIDENTIDENTITY"))

        // This resets the session flags and the three live values but leaves isSaudiIdCard as it
        // is.
        if (attemptCount == 3 || cardHeaderFound) {
            attemptCount = 0
            cameraXLiveData.documentNumber.value = null
            cameraXLiveData.dateOfBirth.value = null
            cameraXLiveData.expiryDate.value = null

            val config = AppConfig.config
            config.resetScan         = true
            config.isIdCardDetected  = false
            config.isMrzVisible      = false
            config.isDocumentValid   = false
        } else {
            // A miss only advances the counter and stops the loading indicator.
            attemptCount++
            cameraXLiveData.isLoading.value = false
        }
    }

    // ─────────────────────────────────────────────────────────
    // Extracts the MRZ lines from the OCR text, or detects the card type
    // ─────────────────────────────────────────────────────────
    fun parseMrzLines(originalText: String) {
        // Built the same way as in handleIdCardText and used only by the card-type branch below.
        val allText = originalText.replace(" ", "")
            .uppercase(Locale.getDefault())
            .replace("\n", " ")
            .uppercase(Locale.getDefault())

        // Strip trailing blank lines from OCR output
        val lines = originalText.split(Regex("\n")).take(
            originalText.split(Regex("\n")).indexOfLast { it.isNotEmpty() } + 1
        ).toTypedArray()

        // ── Saudi ID ─────────────────────────────────────────
        if (AppConfig.config.isSaudiIdCard) {
            // Each group layout adds up to 30 characters (2+3+11+14 and 6+1+1+6+1+3+11+1), which
            // matches the TD1 line length checked below.
            val line1Pattern = Pattern.compile("([A-Z0-9<K]{2})([A-Z]{3})([0-9<K]{11})([0-9<K]{14})")
            val line2Pattern = Pattern.compile("([0-9]{6})([0-9]{1})([MFX<]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([0-9<]{1})")
            val line3Pattern = Pattern.compile("([A-Z]+)<([A-Z<]+)")

            for (ocrLine in lines) {
                // A '«' read by OCR is turned into '<' so that the patterns and fixFillerChars
                // treat it as filler.
                val mrzLine = ocrLine.replace(" ", "").replace('«', '<')
                // Lines of any other length are skipped, and the loading flag is cleared for each
                // one.
                if (mrzLine.length != 30) {
                    cameraXLiveData.isLoading.value = false
                    continue
                }

                val m1 = line1Pattern.matcher(mrzLine)
                val m2 = line2Pattern.matcher(mrzLine)
                val m3 = line3Pattern.matcher(mrzLine)

                if (m1.matches()) {
                    val config = AppConfig.config
                    // The stored line gets its fillers fixed, but the groups below come from the
                    // unfixed text, so a 'K' inside group 3 reaches formatDocumentNumber as it was
                    // read.
                    config.mrzLine1       = fixFillerChars(mrzLine)
                    cameraXLiveData.documentNumber.value = MrzFieldFormatter.formatDocumentNumber(m1.group(3)!!)
                    config.nationality     = MrzFieldFormatter.formatCountryCode(m1.group(2)!!)
                    config.issuingCountry  = m1.group(1)
                    config.documentNumber  = m1.group(3)
                    scanDocument.documentNumber = m1.group(3)
                    cameraXLiveData.firstLinePending.value = false
                }

                if (m2.matches()) {
                    val config = AppConfig.config
                    config.mrzLine2 = fixFillerChars(mrzLine)
                    // In the TD1 second line, group 1 is the birth date and group 4 the expiry
                    // date, both YYMMDD. The check digits in groups 2 and 5 are not used.
                    cameraXLiveData.dateOfBirth.value  = m2.group(1)
                    cameraXLiveData.expiryDate.value   = m2.group(4)
                    // The pattern only lets M, F, X or '<' through here, so '<' falls to the else
                    // branch and the stored gender is empty.
                    val genderCode = m2.group(3)?.trim()?.uppercase(Locale.ROOT) ?: ""
                    val genderForConfig = when (genderCode) {
                        "M" -> "M"
                        "F", "E" -> "F"
                        "X" -> "X"
                        else -> ""
                    }
                    config.dateOfBirth = m2.group(1)
                    config.expiryDate  = m2.group(4)
                    config.gender      = genderForConfig.uppercase(Locale.ROOT)
                    scanDocument.birthDate   = m2.group(1)
                    scanDocument.expiryDate  = m2.group(4)
                    config.nationalityCode = m2.group(6)
                    cameraXLiveData.secondLinePending.value = false
                }

                if (m3.matches()) {
                    val fixed = fixFillerChars(mrzLine)
                    // fixFillerChars always makes a last 'K' or 'C' into 'K', so that last
                    // character is turned back into '<' first. For example, "DOE<<JANE<<<K"
                    // becomes "DOE<<JANE<<<<" and then "DOE JANE".
                    val cleaned = fixed.replace(Regex("K$"), "<")
                        .replace(Regex("[<«]"), " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                    val config = AppConfig.config
                    config.fullName = MrzFieldFormatter.formatName(cleaned)
                    // rawName keeps the '<' separators, unlike fullName.
                    val raw = fixed.replace(Regex("K$"), "<")
                    config.rawName  = MrzFieldFormatter.formatName(raw)
                    cameraXLiveData.namePending.value = false
                }

                // Scanning stops once all three pending values are false. A null pending value
                // does not count as done.
                if (cameraXLiveData.firstLinePending.value == false &&
                    cameraXLiveData.secondLinePending.value == false &&
                    cameraXLiveData.namePending.value == false
                ) break
            }

        // ── Card type detection ──────────────────────────────
        } else {
            if (allText.contains("KINGDOMOFSAUDIARABIA") || allText.contains("MINISTRYOFINTERIOR") && allText.contains("NATIONALIDCARD")) {
                AppConfig.config.isSaudiIdCard = true
                cameraXLiveData.isLoading.value = false
                return
            }

            if (allText.contains("KINGDOMOFSAUDIARABIA") || allText.contains("MINISTRYOFINTERIOR") && allText.contains("RESIDENTIDENTITY")) {
                AppConfig.config.isOmanIdCard = true
                cameraXLiveData.isLoading.value = false
                return
            }

            // No header phrase was found, so only loading is cleared and the next call tries
            // detection again.
            cameraXLiveData.isLoading.value = false
        }
    }

    // ─────────────────────────────────────────────────────────
    companion object {
        // A 'K' or 'C' between filler characters is read as '<', a last one as 'K', any other is
        // kept
        fun fixFillerChars(text: String): String {
            val sb = StringBuilder()
            // Neighbours come from the input, not from replaced output: "KKK" gives "K<K", "<KK<"
            // gives "<<<<", and "ACB" stays "ACB". The first character is kept and the last one
            // ends as 'K'.
            for (i in text.indices) {
                // A 'C' is handled exactly like 'K'.
                if (text[i] == 'K' || text[i] == 'C') {
                    val before = if (i > 0) text[i - 1] else null
                    val after  = if (i < text.length - 1) text[i + 1] else null
                    val isFiller = (before == '<' || before == 'K' || before == 'C') &&
                                   (after  == '<' || after  == 'K' || after  == 'C')
                    // A non-filler 'K' or 'C' in last place becomes 'K', so "<C" gives "<K".
                    if (isFiller) sb.append('<') else sb.append(if (after == null) 'K' else text[i])
                } else {
                    sb.append(text[i])
                }
            }
            return sb.toString()
        }
    }
}
