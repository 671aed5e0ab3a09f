/*
 * Takes a built verification request and hands it on for sending.
 */
package app.documentscan

import nashid.verify.sdk.model.DocumentVerification

/** Sends a built verification to the verification server. */
interface VerificationSubmitter {
    fun submitVerification(request: DocumentVerification)
}
