/*
 * Plain mutable fields with no synchronization, shared by whichever code holds the config. The
 * alias properties route several names to one backing field, and artifact keys and chip data
 * groups are kept in maps keyed by type and group number. The text helpers only clean strings: for
 * example, unmask turns "12/05/1990" into "12051990", and isEmptyField counts "<< <" and the empty
 * string as empty.
 */
package app.session

import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The one shared config: what the readers, the chip and the uploads stored for this verification.
 * The host reaches it through [config] (or ConfigProvider) and hands in the chip's data groups.
 */
class AppConfig {
    @JvmField var documentKey: String? = null
    @JvmField var firstName: String? = null
    @JvmField var lastName: String? = null
    @JvmField var documentNumber: String? = null

    var livenessSkipped = false
    var scanSkipped = false
    var mrzAvailable = false
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    var livenessScore = 0.0
    var barcodeValue: String? = null
    var barcodeFormat: String? = null
    /**
     * Keyed by artifact type, so storing a second key for the same type replaces the first.
     */
    val artifactFileKeys = HashMap<ArtifactType, String>()

    // MRZ fields
    var isUae: Boolean? = null
    var isOman: Boolean? = null
    var isKuwait: Boolean? = null
    var isBahrain: Boolean? = null
    var qatarFlag: Boolean? = null
    var isSaudiIdCard = false
    var isOmanIdCard = false
    var resetScan = false
    var isIdCardDetected = false
    var isMrzVisible = false
    var isDocumentValid = false
    var issuingCountry: String? = null
    var documentCode: String? = null
    var optionalData: String? = null
    var birthDate: String? = null
    var expiryDate: String? = null
    var dateOfBirth: String? = null
    var sex: String? = null
    var nationality: String? = null
    var nationalityCode: String? = null
    var nationalId: String? = null
    var countryCode: String? = null
    var fullName: String? = null
    var rawName: String? = null

    // Other names the readers use for the same values
    var omanFlag: Boolean? get() = isOman; set(value) { isOman = value }
    /**
     * uaeFlag and isUaeIdCard have no storage of their own; both read and write isUae, so setting
     * either changes the other.
     */
    var uaeFlag: Boolean? get() = isUae; set(value) { isUae = value }
    var isUaeIdCard: Boolean? get() = isUae; set(value) { isUae = value }
    var kuwaitFlag: Boolean? get() = isKuwait; set(value) { isKuwait = value }
    var bahrainFlag: Boolean? get() = isBahrain; set(value) { isBahrain = value }
    var gender: String? get() = sex; set(value) { sex = value }
    var processedName: String? get() = fullName; set(value) { fullName = value }
    var docNumber: String? get() = documentNumber; set(value) { documentNumber = value }

    /** The chip's data groups by number, as the host read them; absent ones are null. */
    val dataGroups = HashMap<Int, ByteArray>()

    /**
     * Each returns the bytes stored under that group number, or null when none was stored.
     */
    fun dg1() = dataGroups[1]
    fun dg2() = dataGroups[2]
    fun dg5() = dataGroups[5]
    fun dg11() = dataGroups[11]
    fun dg13() = dataGroups[13]
    fun dg14() = dataGroups[14]

    /**
     * A missing value reads as an empty string, so these never return null.
     */
    fun getStoredFirstName() = firstName ?: ""
    fun getStoredLastName() = lastName ?: ""
    fun getStoredDocumentNumber() = documentNumber ?: ""

    fun isLivenessSkipped() = livenessSkipped

    fun storeArtifact(fileKey: String, type: ArtifactType) {
        artifactFileKeys[type] = fileKey
    }

    /** Drops the control characters (NUL padding among them) a chip field may carry, and trims it. */
    fun normalize(s: String) = s.filterNot { it.isISOControl() }.trim()

    /** A field is empty when nothing but blanks and '<' filler is left. */
    fun isEmptyField(s: String) = normalize(s).all { it == '<' || it == ' ' }

    /** Takes the mask characters ('/', '-', '.', spaces) out of a date. */
    fun unmask(s: String) = s.replace(Regex("[/.\\- ]"), "")

    fun networkName(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    /**
     * Made on first use and kept for this object's life; a new AppConfig object gets a new
     * identifier, and nothing saves it to storage.
     */
    private val installId by lazy { UUID.randomUUID().toString() }

    fun deviceId() = installId

    companion object {
        @JvmField var instance: AppConfig? = null
        @JvmField val configProvider = ConfigProvider()

        val provider get() = configProvider
        /**
         * Java calls this as config() on the companion; it and getInstance both read
         * configProvider.config.
         */
        @get:JvmName("config") val config: AppConfig get() = configProvider.config

        @JvmStatic fun getInstance() = configProvider.config

        /** Writes the bitmap as a JPEG into the cache dir; null when it can't be written. */
        fun saveBitmap(bitmap: Bitmap, context: Context): File? = try {
            // Each call creates a new, uniquely named file at JPEG quality 90; nothing here
            // deletes it afterwards.
            val file = File.createTempFile("artifact", ".jpg", context.cacheDir)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file
        } catch (e: Exception) {
            // Any failure, in creating the file or in writing it, is printed and reported as null.
            e.printStackTrace()
            null
        }
    }
}
