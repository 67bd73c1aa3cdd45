/*
 * Turns a display name from another app into one file name with no path parts.
 */
package unnamed;

public final class FileNames {
    private FileNames() {
    }

    /**
     * Makes a display name one plain file name: separators, control and other
     * unsafe characters become '_', and a name of dots alone (or none) becomes "_".
     */
    public static String sanitize(String name) {
        // For example, "a/b" becomes "a_b", ".." becomes "_", and "../x" becomes ".._x", since the
        // second pass only matches names made entirely of dots.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.*$", "_");
    }
}
