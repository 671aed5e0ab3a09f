package nashid.verify.sdk.ui

import android.app.Activity

/** The screen that reads the document's chip; the host hands in what the chip gave. */
class NfcActivity : Activity()
