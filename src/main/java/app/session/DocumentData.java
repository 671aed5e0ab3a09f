/*
 * Mutable holder for fields read from an identity document, plus its photo. Each setter only
 * assigns its field, with no validation, so any field stays null until set and the caller's Bitmap
 * object itself is kept.
 */
package app.session;

import android.graphics.Bitmap;

public final class DocumentData {
    public String firstName;
    public String lastName;
    public String documentNumber;
    /**
     * Dates are kept as plain strings, and no format is enforced here.
     */
    public String dateOfBirth;
    public String expiryDate;
    public String nationality;
    public String gender;
    public Bitmap photo;

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public final void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public final void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public final void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
