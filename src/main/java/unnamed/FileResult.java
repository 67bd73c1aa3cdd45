/*
 * Immutable holder of one path; IntentTask reads it to update the activity.
 */
package unnamed;

/**
 * A shared file copied into the cache, with the copy's path.
 */
public final class FileResult implements ShareResult {
    public final String path;

    public FileResult(String path) {
        this.path = path;
    }
}
