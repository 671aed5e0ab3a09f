/*
 * Stateless helpers for OCR text. The check functions strip spaces and newlines from a frame's
 * text and uppercase it before searching for a country header, so "Sultanate of\nOman" still
 * matches. The format functions repair single MRZ fields: formatLine turns letters in the
 * digit-only positions into look-alike digits, so "85O1O12M" becomes "8501012M" with index 7 kept.
 * formatIdNumber gives "784198012345671" as "784-1980-1234567-1" and leaves other lengths
 * unchanged, and formatName turns "AB<<CD<EF" into "AB CD EF".
 */
package app.scan

/** Repairs and formats the fields that OCR reads from an MRZ, and spots each card's header. */
object MrzFieldFormatter {
    /**
     * Several letters map to one digit, so this map has no exact inverse; letterForDigit maps each
     * digit back to a single letter, e.g. '0' to 'O'.
     */
    private val digitForLetter = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8')
    private val letterForDigit = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '6' to 'G',
        '8' to 'B')

    // The joined OCR text of a frame holds the header that processFrontText looks for.
    private fun compact(text: String) = text.replace(" ", "").replace("\n", "").uppercase()

    fun checkOman(text: String) = compact(text).contains("SULTANATEOFOMAN")
    fun checkUae(text: String) = compact(text).contains("UNITEDARABEMIRATES")
    /**
     * Either header is enough, so a frame showing only "CIVIL ID" counts as Kuwaiti.
     */
    fun checkKuwait(text: String) = compact(text).let { it.contains("STATEOFKUWAIT") || it.contains("CIVILID") }
    fun checkBahrain(text: String) = compact(text).contains("KINGDOMOFBAHRAIN")

    /**
     * The TD1 second line: its two dates and their check digits (positions 0-6 and 8-14) hold
     * only digits, so letters read there are turned into their look-alike digits.
     */
    fun formatLine(line: String) = line.mapIndexed { i, c ->
        if (i < 15 && i != 7) digitForLetter[c] ?: c else c
    }.joinToString("")

    /** A letter field read as a look-alike digit gets its letter back. */
    fun correctLetter(c: Char) = letterForDigit[c] ?: c

    /** A document number without its '<' filler. */
    fun formatNumber(number: String) = number.replace("<", "")

    /** Filler becomes spaces between the name's parts. */
    fun formatName(name: String) = name.replace('<', ' ').replace(Regex("\\s+"), " ").trim()

    /** The 15-digit UAE ID in its printed form, 784-YYYY-NNNNNNN-C. */
    fun formatIdNumber(id: String) =
        if (id.length == 15) "${id.substring(0, 3)}-${id.substring(3, 7)}-${id.substring(7, 14)}-${id[14]}" else id

    /** A three-letter country code, look-alike digits turned into letters and filler dropped. */
    fun formatCountryCode(code: String) = code.map { correctLetter(it) }.joinToString("").replace("<", "")

    /** The Saudi number field, where 'K' is a misread '<': both are dropped. */
    fun formatDocumentNumber(number: String) = number.replace("K", "").replace("<", "")
}
