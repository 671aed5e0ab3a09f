package nashid.verify.sdk.ui

import android.app.Activity

/** The camera screen that captures the document; the host's camera feeds it. */
class CameraXLiveActivity : Activity()
