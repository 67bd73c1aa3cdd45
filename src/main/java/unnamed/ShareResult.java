package unnamed;

/**
 * What MainActivity.resolveSharedFile returns: a FileResult or an IntentOutcome.
 */
public interface ShareResult {
}
