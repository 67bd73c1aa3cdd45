package unnamed;

/**
 * The type of MainActivity's field fileHelper; nothing calls a member of it.
 */
public final class FileHelper {
}
