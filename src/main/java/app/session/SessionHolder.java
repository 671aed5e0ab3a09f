/*
 * Wraps one Session fixed at construction, and getSession always returns that same object.
 */
package app.session;

import app.verification.Session;

public final class SessionHolder {
    public final Session session;

    public SessionHolder(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
