/*
 * Closes a resource on an error path, attaching any close failure to the pending exception instead
 * of throwing it.
 */
package unnamed;

import java.io.Closeable;

public final class CloseHelper {
    private CloseHelper() {
    }

    /**
     * Closes after a failure; a failure to close is added to the first one,
     * which the caller rethrows.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
