package nashid.verify.sdk.ui

import android.app.Activity

/** The screen that explains the liveness check before it starts. */
class LivenessInstructionActivity : Activity()
