package nashid.verify.sdk.ui

import android.app.Activity

/** The screen shown when NFC and liveness are skipped. */
class SkipNfcLiveNessActivity : Activity()
