/*
 * Classifies a decoded text; only a URI result gets the open button in the result dialog.
 */
package unnamed;

public enum ContentType {
    TEXT, URI, NUMBER
}
