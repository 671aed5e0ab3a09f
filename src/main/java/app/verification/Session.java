/*
 * A flag that start() raises; nothing in this class lowers it.
 */
package app.verification;

/** One verification session; active from start() until the host ends it. */
public final class Session {
    public boolean active;

    public void start() {
        active = true;
    }
}
