/*
 * Holds the observable scan state for several card layouts in one object, so the readers write and
 * the camera screen observes the same LiveData instances. The setters and resetFront write through
 * setValue, which must run on the main thread. Fields built without an argument start with a null
 * value, so observers see nothing until a reader sets them. The alias getters return the very same
 * objects as the fields they name, so a write through either name reaches the same observers.
 */
package app.documentscan

import androidx.lifecycle.MutableLiveData

/** The scan state that the MRZ readers set and the camera screen observes. */
class CameraXLiveData {
    // Front and back of a TD1 card (MrzParser.processFrontText / processTextLines)
    val frontActive = MutableLiveData(false)
    val backActive = MutableLiveData(false)
    val nameActive = MutableLiveData(false)
    val docActive = MutableLiveData(false)
    /**
     * Starts true, unlike the other front and back flags, and resetFront leaves it unchanged.
     */
    val validActive = MutableLiveData(true)
    val backBirthDate = MutableLiveData<String?>()
    val backExpiryDate = MutableLiveData<String?>()
    val docNumber = MutableLiveData<String?>()
    val idCardField = MutableLiveData<Boolean>()
    val qatarFlagField = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val done = MutableLiveData<Boolean>()
    val completed = MutableLiveData<Boolean>()
    val backCompleted = MutableLiveData<Boolean>()
    val succeeded = MutableLiveData<Boolean>()

    // The same values under the names processFrontText sets
    val frontFlag get() = frontActive
    val backFlag get() = backActive
    val nameFlag get() = nameActive
    val docFlag get() = docActive
    val validFlag get() = validActive
    val docNumberField get() = docNumber

    // UAE identity card (MrzParser.checkIdentityCard / parseTextLines)
    val idNumber = MutableLiveData<String?>()
    val birthDate = MutableLiveData<String?>()
    val expiryDate = MutableLiveData<String?>()
    val identityCardDetected = MutableLiveData<Boolean>()
    val awaitingLine1 = MutableLiveData(true)
    val awaitingLine2 = MutableLiveData(true)
    val awaitingLine3 = MutableLiveData(true)
    val captureEnabled = MutableLiveData<Boolean>()
    val documentDetected = MutableLiveData<Boolean>()
    val scanInProgress = MutableLiveData<Boolean>()
    val mrzComplete = MutableLiveData<Boolean>()
    val skipNfcEnabled = MutableLiveData<Boolean>()

    // Saudi card (MrzTextParser)
    val documentNumber = MutableLiveData<String?>()
    val dateOfBirth = MutableLiveData<String?>()
    val isLoading = MutableLiveData<Boolean>()
    val firstLinePending = MutableLiveData(true)
    val secondLinePending = MutableLiveData(true)
    val namePending = MutableLiveData(true)

    /** The front was found: clears what was read and waits for the back's three lines. */
    fun resetFront() {
        // The read values are cleared before the flags are raised, and setValue notifies observers
        // at once, so an observer of a flag never sees the previous card's number or dates
        // alongside it.
        backBirthDate.value = null
        backExpiryDate.value = null
        docNumber.value = null
        idCardField.value = true
        frontActive.value = true
        backActive.value = true
        nameActive.value = true
        docActive.value = true
    }

    /**
     * Each setter replaces one value through setValue, so calling it off the main thread throws.
     */
    fun setSuccess(value: Boolean) { success.value = value }
    fun setDone(value: Boolean) { done.value = value }
    fun setNameActive(value: Boolean) { nameActive.value = value }
    fun setDocFlag(value: Boolean) { docActive.value = value }
    fun setBackActive(value: Boolean) { backActive.value = value }
    fun setNumberValue(value: String?) { docNumber.value = value }
    fun setBackBirthDate(value: String?) { backBirthDate.value = value }
    fun setBackExpiryDate(value: String?) { backExpiryDate.value = value }
    /**
     * These three only ever set true; nothing in this class sets them back to false.
     */
    fun notifyCompleted() { completed.value = true }
    fun notifyBack() { backCompleted.value = true }
    fun notifySuccess() { succeeded.value = true }
}
