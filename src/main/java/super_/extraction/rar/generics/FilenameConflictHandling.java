package super_.extraction.rar.generics;

/**
 * What happens when a file being written already exists. The *_ALL_* modes act on every item
 * already in the destination before extraction starts.
 */
public enum FilenameConflictHandling {
    DELETE_OLD_FILE,
    DELETE_ALL_OLD_FILES,
    MOVE_OLD_FILE,
    MOVE_ALL_OLD_FILES,
    RENAME_OLD_FILE,
    RENAME_ALL_OLD_FILES,
    RENAME_NEW_FILE
}
