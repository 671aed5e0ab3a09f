/*
 * Receives progress and the read passport; either argument may be null.
 */
package app.session

import nashid.verify.sdk.model.Passport

/** Told of a chip read's progress and of the passport it read. */
interface PassportResultListener {
    fun postProgress(progress: Int?)
    fun publishPassport(passport: Passport?)
}
