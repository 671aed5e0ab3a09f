/*
 * Static, unsynchronized fields shared by the whole process; each stays null or false until the
 * host sets it.
 */
package app.session;

/** The selected document and the steps the host enabled for it. */
public final class DocumentTypeProvider {
    public static String documentKey;
    public static boolean nfcEnabled;
    public static boolean instructionsEnabled;
    public static boolean livenessEnabled;
    public static boolean faceLivenessEnabled;
}
