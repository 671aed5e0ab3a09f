/*
 * Exposes one shared object through a static field; nothing in it records or stores anything.
 */
package app.analytics;

/** The analytics entry point that each screen touches; it records nothing here. */
public final class Analytics {
    public static final Analytics instance = new Analytics();

    public Analytics getInstance() {
        return this;
    }
}
