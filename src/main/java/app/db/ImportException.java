/*
 * Checked error that XmlImporter.importXml throws for input it does not support.
 */
package app.db;

public class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }
}
