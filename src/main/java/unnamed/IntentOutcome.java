/*
 * Non-file ShareResults; the tests expect REJECTED for too-large files.
 */
package unnamed;

public enum IntentOutcome implements ShareResult {
    REJECTED,
    FAILED
}
