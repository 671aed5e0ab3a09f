/*
 * Process-wide static settings with no synchronization; every flag starts false and every address
 * starts null until the host assigns it.
 */
package app.session

import nashid.verify.sdk.model.DocumentType

/** Settings the host sets before a verification starts. */
object AppFlags {
    @JvmField var nfcEnabled = false
    @JvmField var nameSearchEnabled = false
    @JvmField var numberSearchEnabled = false
    @JvmField var livenessEnabled = false
    @JvmField var motionEnabled = false
    @JvmField var activeLivenessEnabled = false
    @JvmField var highestDefinition = false
    /** Where captured images are uploaded (multipart POST), and the key sent with them. */
    @JvmField var uploadUrl: String? = null
    @JvmField var uploadKey: String? = null
    /** Where the verification is sent (JSON POST). */
    @JvmField var verificationUrl: String? = null
    /**
     * Defaults to DocumentType.OTHER.
     */
    @JvmField var BACK_DOC_TYPE = DocumentType.OTHER
}
