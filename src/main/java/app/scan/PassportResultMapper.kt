/*
 * Receives the chip-reading callbacks. postProgress forwards progress values to the view model
 * with postValue. publishPassport builds fresh DocumentData, AdditionalPersonDetails and
 * ArtifactInfo objects from the Passport and stores them on resultHolder.scanResult. It then
 * publishes that result through ScanResultPublisher and calls callback.onComplete. The document
 * type comes from the mrzInfo given to the constructor, not from the passport.
 */
package app.scan

import app.session.ArtifactInfo
import app.session.DateConverter
import app.session.DocumentData
import app.session.DocumentStatus
import app.session.PassportResultListener
import app.session.ScanResultPublisher
import nashid.verify.sdk.model.AdditionalPersonDetails
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.Passport
import org.jmrtd.lds.icao.MRZInfo

/**
 * PassportResultMapper — implements PassportResultListener.
 *
 * Maps the chip-read [Passport] into the scan result of the [ScanSession]
 * and hands it to [ScanResultPublisher].
 */
class PassportResultMapper(
    val resultHolder: ScanSession,
    val mrzInfo: MRZInfo
) : PassportResultListener {

    // ─────────────────────────────────────────────────────────
    // Posts the chip-read progress to the view model
    // ─────────────────────────────────────────────────────────
    override fun postProgress(progress: Int?) {
        // A null progress throws here. postValue lets this run off the main thread.
        resultHolder.viewModel.progress.postValue(progress!!)
    }

    // ─────────────────────────────────────────────────────────
    // Maps the chip-read passport and publishes the result
    // ─────────────────────────────────────────────────────────
    override fun publishPassport(passport: Passport?) {

        // ── Map to result models ──────────────────────────────
        var documentType   = DocumentType.OTHER
        val documentData   = DocumentData()
        val personDetails  = AdditionalPersonDetails()
        val additionalDetail = ArtifactInfo()

        // Basic person data
        val givenNames = passport!!.personDetails!!.secondaryIdentifier!!.replace("<", " ")
        // Trimming characters up to ' ' removes spaces and control characters at both ends, so
        // "JOHN<PAUL<<" becomes "JOHN PAUL  " and then "JOHN PAUL".
        val trimmedGivenNames = givenNames.trim { it <= ' ' }

        val surname = passport.personDetails!!.primaryIdentifier!!.replace("<", " ")
        val trimmedSurname = surname.trim { it <= ' ' }

        documentData.setFirstName(trimmedGivenNames)
        documentData.setLastName(trimmedSurname)
        documentData.setDocumentNumber(
            passport.personDetails!!.documentNumber
        )
        documentData.setDateOfBirth(
            DateConverter.formatMrzDate(passport.personDetails!!.dateOfBirth)
        )
        documentData.setExpiryDate(DateConverter.formatMrzDate(passport.personDetails!!.dateOfExpiry))
        documentData.setNationality(passport.personDetails!!.nationality)
        // The string template writes a null gender as the text "null".
        documentData.setGender("${passport.personDetails!!.gender}")
        val verificationStatus: DocumentStatus = when (passport.verificationStatus!!) {
            else -> DocumentStatus.UNKNOWN
        }

        // This is an exact string match on the MRZ document code. Any code other than "I" or "P"
        // leaves the type as OTHER.
        if ("I" == mrzInfo.documentCode) {
            documentType = DocumentType.OMAN_ID
        } else if ("P" == mrzInfo.documentCode) {
            documentType = DocumentType.INTERNATIONAL_PASSPORT
        }
        documentData.setPhoto(passport.face)


        // Person details are set on scanResult only when the chip supplied them. Otherwise
        // scanResult is left untouched.
        if(passport.getAdditionalPersonDetails() != null){
            val additionalPersonDetails = passport.getAdditionalPersonDetails()!!
            personDetails.setCustodyInformation(additionalPersonDetails.getCustodyInformation())
            // Every "null " fragment is removed, for example "null JOHN DOE" becomes "JOHN DOE". A
            // null name throws.
            personDetails.setNameOfHolder(additionalPersonDetails.getNameOfHolder()!!.replace("null ",""))
            personDetails.setFullDateOfBirth(DateConverter.formatFullDate(additionalPersonDetails.getFullDateOfBirth()))
            personDetails.setOtherNames(additionalPersonDetails.getOtherNames())
            personDetails.setOtherValidTDNumbers(additionalPersonDetails.getOtherValidTDNumbers())
            personDetails.setPermanentAddress(additionalPersonDetails.getPermanentAddress())
            personDetails.setPersonalNumber(additionalPersonDetails.getPersonalNumber())
            personDetails.setPersonalSummary(additionalPersonDetails.getPersonalSummary())
            personDetails.setPlaceOfBirth(additionalPersonDetails.getPlaceOfBirth())
            personDetails.setProfession(additionalPersonDetails.getProfession())
            personDetails.setProofOfCitizenship(additionalPersonDetails.getProofOfCitizenship())
            personDetails.setTag(additionalPersonDetails.getTag())
            personDetails.setTagPresenceList(additionalPersonDetails.getTagPresenceList())
            personDetails.setTelephone(additionalPersonDetails.getTelephone())
            personDetails.setTitle(additionalPersonDetails.getTitle())
            resultHolder.scanResult.setPersonDetails(personDetails)
        }


        // Issuing authority and issue date are stored with setStep, and only when the chip
        // supplied them.
        if(passport.getAdditionalDocumentDetails() != null){
            val additionalDocumentDetails = passport.getAdditionalDocumentDetails()!!
            additionalDetail.setIssuingAuthority(
                additionalDocumentDetails.getIssuingAuthority()
            )
            additionalDetail.setIssueDate(
                DateConverter.formatFullDate(additionalDocumentDetails.getDateOfIssue())
            )
            resultHolder.scanResult.setStep(additionalDetail)
        }


        // Both public keys are copied on every call, whether or not additional details were
        // present.
        resultHolder.scanResult.setRasPublicKey(passport.getRasPublicKey())
        resultHolder.scanResult.setEcdsaPublicKey(passport.getEcdsaPublicKey())
        resultHolder.scanResult.setDocumentType(documentType)
        resultHolder.scanResult.setDocumentData(documentData)

        // ── Publish the collected result ──
        ScanResultPublisher.publish(resultHolder.scanResult)
        // onComplete runs only after publish has returned, so the result is already handed over
        // when the callback fires.
        resultHolder.callback.onComplete()
    }
}
