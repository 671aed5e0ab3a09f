/*
 * Parses strictly, with a fresh formatter on each call, and reformats the date as dd/MM/yyyy; null
 * stays null.
 */
package app.session

import java.text.SimpleDateFormat
import java.util.Locale

/** Turns the chip's dates into the dd/MM/yyyy form that the results show. */
object DateConverter {
    /** A yyMMdd date; the century is the one that puts it within 80 years back and 20 ahead. */
    fun formatMrzDate(yyMMdd: String?) = format(yyMMdd, "yyMMdd")

    fun formatFullDate(yyyyMMdd: String?) = format(yyyyMMdd, "yyyyMMdd")

    // A date that doesn't parse is passed on as read.
    private fun format(date: String?, pattern: String): String? {
        if (date == null) return null
        val parser = SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }
        // Example: formatFullDate("19900512") gives "12/05/1990", while "901305" fails on month 13
        // under strict parsing and is returned as read.
        val parsed = try { parser.parse(date) } catch (e: Exception) { null } ?: return date
        return SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(parsed)
    }
}
