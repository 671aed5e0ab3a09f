/*
 * Reads stored data-group byte arrays from AppConfig.config and wraps each present array in its
 * record type. It pulls out the fields and assembles an NFC result. Values that begin with a
 * literal backslash-u are passed through SessionManager's unescape, and a few dated or serial
 * fields go through normalize. Every missing group or field becomes an empty string. buildScan
 * assembles a Scan from recognised text lines plus config and DocumentScanner fields, and it needs
 * no instance.
 */
package app.scan

import android.content.Context
import android.widget.Toast
import app.documentscan.SkipNfcLiveData
import app.nfc.Dg1Record
import app.nfc.Dg2Record
import app.nfc.Dg5Record
import app.nfc.Dg11Record
import app.nfc.Dg13Record
import app.nfc.Dg14Record
import app.session.AppConfig
import app.session.DocumentScanner
import app.session.SessionManager
import java.util.Locale
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan

/**
 * The context is used for the error toast in readNfc and is also read by MetaDataCallback.
 */
class ScanProcessor(
    val skipNfcLiveNess: SkipNfcLiveData,
    val context: Context
) {

    /**
     * This only sets the flag to true; nothing here clears it.
     */
    fun enableSkipNfc() {
        skipNfcLiveNess.enabled.value = true
    }

    /**
     * Returns null only when an exception is thrown. Absent data groups still yield an NFC whose
     * fields from those groups are empty.
     */
    fun readNfc(): NFC? {
        return try {
            val dg1Bytes = AppConfig.config.dg1()
            // A null byte array leaves the record null, so every field taken from that group falls
            // to "" below.
            val dg1 = if (dg1Bytes != null) Dg1Record(dg1Bytes) else null
            val dg5Bytes = AppConfig.config.dg5()
            val dg5 = if (dg5Bytes != null) Dg5Record(dg5Bytes) else null
            val dg11Bytes = AppConfig.config.dg11()
            val dg11 = if (dg11Bytes != null) Dg11Record(dg11Bytes) else null
            val dg2Bytes = AppConfig.config.dg2()
            val dg2 = if (dg2Bytes != null) Dg2Record(dg2Bytes) else null
            val dg13Bytes = AppConfig.config.dg13()
            val dg13 = if (dg13Bytes != null) Dg13Record(dg13Bytes) else null
            val dg14Bytes = AppConfig.config.dg14()
            val dg14 = if (dg14Bytes != null) Dg14Record(dg14Bytes) else null

            // The prefix check is case-sensitive and applies only to this field and the five like
            // it. Other fields are passed on as read.
            val personNationalId = dg1?.personNationalId()?.let {
                if (it.startsWith("\\u", ignoreCase = false)) SessionManager.getInstance().unescape(it) else it
            } ?: ""

            val cardNumber = dg5?.cardNumber()?.let {
                if (it.startsWith("\\u", ignoreCase = false)) SessionManager.getInstance().unescape(it) else it
            } ?: ""

            val cardPin = dg11?.cardPin()?.let {
                if (it.startsWith("\\u", ignoreCase = false)) SessionManager.getInstance().unescape(it) else it
            } ?: ""

            // The order of branches matters. A value with the escape prefix is unescaped and is
            // never checked by isEmptyField. Only other values that isEmptyField rejects become
            // "".
            val personGoveId = dg11?.personGoveId()?.let {
                when {
                    it.startsWith("\\u", ignoreCase = false) -> SessionManager.getInstance().unescape(it)
                    AppConfig.config.isEmptyField(it) -> ""
                    else -> it
                }
            } ?: ""

            val residency = dg11?.residency()?.let {
                if (it.startsWith("\\u", ignoreCase = false)) SessionManager.getInstance().unescape(it) else it
            } ?: ""

            val bloodType = dg11?.bloodType()?.let {
                if (it.startsWith("\\u", ignoreCase = false)) SessionManager.getInstance().unescape(it) else it
            } ?: ""

            val region = dg5?.region() ?: ""
            val processingDate = dg11?.processingDate() ?: ""
            val processingPlace = dg11?.processingPlace() ?: ""
            val versionNumber = dg14?.versionNumber() ?: ""
            val cardExpiry = dg1?.cardExpiry() ?: ""
            val personCityId = dg1?.personCityId() ?: ""
            // normalize is applied only to issueDate, cardSerialNumber, personExpiry and
            // signature.
            val issueDate = dg1?.issueDate()?.let { AppConfig.config.normalize(it) } ?: ""
            val cardSerialNumber = dg1?.cardSerialNumber()?.let { AppConfig.config.normalize(it) } ?: ""
            val reserveInfo2 = dg14?.reserveInfo2() ?: ""
            val reserveInfo3 = dg14?.reserveInfo3() ?: ""
            val personExpiry = dg11?.personExpiry()?.let { AppConfig.config.normalize(it) } ?: ""
            val money = dg2?.money() ?: ""
            val birthPlace = dg13?.birthPlace() ?: ""
            val nationality = dg13?.nationality() ?: ""
            val signature = dg2?.signature()?.let { AppConfig.config.normalize(it) } ?: ""

            // The fields are passed positionally in an order unlike the extraction order. It must
            // follow the NFC constructor.
            NFC(
                region,
                processingDate,
                processingPlace,
                bloodType,
                versionNumber,
                nationality,
                cardPin,
                personNationalId,
                cardExpiry,
                personCityId,
                issueDate,
                money,
                cardSerialNumber,
                cardNumber,
                reserveInfo2,
                personGoveId,
                residency,
                reserveInfo3,
                birthPlace,
                personExpiry,
                signature
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any partly read values are discarded. The user sees the exception message in a long
            // toast.
            Toast.makeText(context, "Error creating NFC data: ${e.message}", Toast.LENGTH_LONG).show()
            null
        }
    }

    companion object {
        fun buildScan(imageLines: List<String>): Scan {
            val config = AppConfig.config
            val document = DocumentScanner.instance()
            
            // The lines are joined with newlines, so ["L1","L2"] becomes "L1\nL2" and an empty
            // list gives "". Every '<' is removed from optionalData, so "AB<<12" becomes "AB12".
            // Expiry and birth dates go through unmask only when they are non-null. The sex
            // mapping gives the same results as in MetaDataCallback.
            return Scan(
                imageLines.joinToString("\n"),
                config.optionalData?.replace("<","") ?: "",
                config.documentCode ?: "",
                document.expiryDate?.let{ config.unmask(it)} ?: "",
                document.birthDate?.let{ config.unmask(it)} ?: "",
                config.fullName ?: "",
                config.nationality ?: "",
                config.issuingCountry ?: "",
                when(config.sex?.uppercase(Locale.ROOT)) {
                    "F" -> "Female"
                    "M" -> "Male"
                    else -> ""
                },
                config.documentNumber ?: ""
            )
        }
    }

}
