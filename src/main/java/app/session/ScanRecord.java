/*
 * Mutable record that gathers one scan's results: the current artifact step, the document type,
 * the extracted DocumentData, extra person details and two public keys. Setters assign directly
 * without checks, so each field may stay null until it is set.
 */
package app.session;

import java.security.PublicKey;

import nashid.verify.sdk.model.AdditionalPersonDetails;
import nashid.verify.sdk.model.DocumentType;

public final class ScanRecord {
    public ArtifactInfo step;
    public DocumentType documentType;
    public DocumentData documentData;
    public AdditionalPersonDetails personDetails;
    /**
     * Both keys are held as java.security.PublicKey references, and nothing here checks their
     * algorithm.
     */
    public PublicKey rasPublicKey;
    public PublicKey ecdsaPublicKey;

    public final void setStep(ArtifactInfo step) {
        this.step = step;
    }

    public final void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public final void setDocumentData(DocumentData documentData) {
        this.documentData = documentData;
    }

    public final void setPersonDetails(AdditionalPersonDetails personDetails) {
        this.personDetails = personDetails;
    }

    public final void setRasPublicKey(PublicKey rasPublicKey) {
        this.rasPublicKey = rasPublicKey;
    }

    public final void setEcdsaPublicKey(PublicKey ecdsaPublicKey) {
        this.ecdsaPublicKey = ecdsaPublicKey;
    }
}
