package unnamed;

/**
 * One decoded code: its text, the time it was read, and how it was classified.
 */
public class ScanResult {
    public String text;
    public String date;
    public ContentType type;
    public CodeFormat format;
}
