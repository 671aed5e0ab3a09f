/*
 * A plain holder for what a chip read produced: MRZ data, face and signature images, the extra
 * DG11, DG12 and DG14 content, and two public keys, each with a getter and a setter. Fields start
 * null and are stored and returned as the same references, so a Bitmap or file object kept here is
 * shared with every caller.
 */
package nashid.verify.sdk.model;

import android.graphics.Bitmap;

import java.security.PublicKey;

import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.MRZInfo;

/** A passport or ID card as read from its chip. */
public class Passport {
    private MRZInfo personDetails;
    private Bitmap face;
    private Bitmap signature;
    /**
     * A free string; no set of allowed statuses is enforced here.
     */
    private String verificationStatus;
    private AdditionalPersonDetails additionalPersonDetails;
    private DG14File dg14File;
    private DG12File additionalDocumentDetails;
    private PublicKey rasPublicKey;
    private PublicKey ecdsaPublicKey;

    public MRZInfo getPersonDetails() {
        return personDetails;
    }

    public void setPersonDetails(MRZInfo personDetails) {
        this.personDetails = personDetails;
    }

    public Bitmap getFace() {
        return face;
    }

    /**
     * Stores only the Bitmap reference; nothing here copies or recycles it, so recycling it
     * elsewhere affects every reader.
     */
    public void setFace(Bitmap face) {
        this.face = face;
    }

    public Bitmap getSignature() {
        return signature;
    }

    public void setSignature(Bitmap signature) {
        this.signature = signature;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public AdditionalPersonDetails getAdditionalPersonDetails() {
        return additionalPersonDetails;
    }

    public void setAdditionalPersonDetails(AdditionalPersonDetails additionalPersonDetails) {
        this.additionalPersonDetails = additionalPersonDetails;
    }

    public DG14File getDg14File() {
        return dg14File;
    }

    public void setDg14File(DG14File dg14File) {
        this.dg14File = dg14File;
    }

    public DG12File getAdditionalDocumentDetails() {
        return additionalDocumentDetails;
    }

    public void setAdditionalDocumentDetails(DG12File additionalDocumentDetails) {
        this.additionalDocumentDetails = additionalDocumentDetails;
    }

    public PublicKey getRasPublicKey() {
        return rasPublicKey;
    }

    /**
     * rasPublicKey and ecdsaPublicKey are separate fields; either may be null if it was never set.
     */
    public void setRasPublicKey(PublicKey rasPublicKey) {
        this.rasPublicKey = rasPublicKey;
    }

    public PublicKey getEcdsaPublicKey() {
        return ecdsaPublicKey;
    }

    /**
     * Any PublicKey is accepted; its algorithm isn't checked against the field's name.
     */
    public void setEcdsaPublicKey(PublicKey ecdsaPublicKey) {
        this.ecdsaPublicKey = ecdsaPublicKey;
    }
}
