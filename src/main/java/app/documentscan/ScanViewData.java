/*
 * Holds the scan screen's observable state as LiveData fields, seeded with defaults and then with
 * stored name and document values from the shared AppConfig. Constructing it starts the current
 * session as a side effect, and reset marks that session inactive and restores the fields.
 * setProgress, beginRefresh and setErrorMessage use postValue, so they may be called from
 * background threads. reset uses setValue, so it must run on the main thread.
 */
package app.documentscan;

import androidx.lifecycle.MutableLiveData;

import app.session.AppConfig;
import app.session.SessionManager;

public final class ScanViewData {
    public final MutableLiveData searchText;
    public final MutableLiveData firstName;
    public final MutableLiveData lastName;
    public final MutableLiveData documentNumber;
    public final MutableLiveData isLoading;
    public final MutableLiveData stepIndex;
    public final MutableLiveData isSkipped;
    public final MutableLiveData isCameraReady;
    public final MutableLiveData errorMessage;
    public final MutableLiveData progress;
    public final MutableLiveData isRefreshing;

    public final MutableLiveData getSearchText() {
        return searchText;
    }

    public final MutableLiveData getFirstName() {
        return firstName;
    }

    public final MutableLiveData getLastName() {
        return lastName;
    }

    public final MutableLiveData getDocumentNumber() {
        return documentNumber;
    }

    public final MutableLiveData getStepIndex() {
        return stepIndex;
    }

    public final MutableLiveData getCameraReady() {
        return isCameraReady;
    }

    /**
     * Each field gets a default first. The name and number fields are then overwritten with stored
     * values, so a null stored value leaves the LiveData holding null instead of the empty string.
     */
    public ScanViewData() {

        this.firstName = new MutableLiveData("");
        this.lastName = new MutableLiveData("");
        this.documentNumber = new MutableLiveData("");
        this.isLoading = new MutableLiveData(false);
        this.stepIndex = new MutableLiveData(0);
        this.isSkipped = new MutableLiveData(false);
        this.isCameraReady = new MutableLiveData(false);
        this.searchText = new MutableLiveData("");
        // Created without a value, so observers are not notified until an error is set.
        this.errorMessage = new MutableLiveData();
        this.progress = new MutableLiveData(0);
        this.isRefreshing = new MutableLiveData(false);
        SessionManager.sessionHolder.getSession().start();
        firstName.setValue(AppConfig.configProvider.getConfig().getStoredFirstName());
        lastName.setValue(AppConfig.configProvider.getConfig().getStoredLastName());
        documentNumber.setValue(AppConfig.configProvider.getConfig().getStoredDocumentNumber());
    }

    public final void setProgress(int percentage) {
        progress.postValue(percentage);
    }

    public final void beginRefresh() {
        isRefreshing.postValue(true);
    }

    public final void setErrorMessage(String error) {
        errorMessage.postValue(error);
    }

    /**
     * reads the config's plain firstName, lastName and documentNumber fields rather than the
     * getStored accessors used by the constructor. It then clears the error to null and returns to
     * step 0.
     */
    public final void reset() {
        SessionManager.sessionHolder.getSession().active = false;

        firstName.setValue(AppConfig.configProvider.getConfig().firstName);
        lastName.setValue(AppConfig.configProvider.getConfig().lastName);
        documentNumber.setValue(AppConfig.configProvider.getConfig().documentNumber);
        isRefreshing.setValue(false);
        stepIndex.setValue(0);
        errorMessage.setValue(null);
    }
}
