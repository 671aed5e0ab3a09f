package app.session

import app.verification.Session

class SessionManager {
    /**
     * Reads through the shared sessionHolder on every access rather than caching the flag.
     */
    val isActive: Boolean get() = sessionHolder.session.active

    /** Turns each `\uXXXX` escape into its character; other text is kept. */
    fun unescape(s: String): String =
        Regex("\\\\u([0-9a-fA-F]{4})").replace(s) { it.groupValues[1].toInt(16).toChar().toString() }

    companion object {
        @JvmField val sessionHolder = SessionHolder(Session())
        private val manager = SessionManager()

        @JvmStatic fun getInstance() = manager
    }
}
