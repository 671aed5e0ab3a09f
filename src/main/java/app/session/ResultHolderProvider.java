/*
 * Returns the shared DocumentScanner, creating it on the first call with all four constructor
 * arguments null. The lock and second null check keep a waiting caller from replacing an instance
 * created in the meantime.
 */
package app.session;

public final class ResultHolderProvider {

    public final DocumentScanner getInstance() {
        DocumentScanner scanner;
        if (DocumentScanner.instance == null) {
            synchronized(this) {
                if (DocumentScanner.instance == null) {
                    DocumentScanner.instance =
                            scanner = new DocumentScanner(null, null, null, null);
                } else {
                    scanner = DocumentScanner.instance;
                }
            }
        } else {
            scanner = DocumentScanner.instance;
        }

        return scanner;
    }
}
