package super_.extraction.rar.generics;

import java.io.File;

/**
 * A deleted file cannot be brought back, so this record stays with the result.
 */
public class FileDeleted implements IZipFileUtilActionRecord {

    private final File file;

    public FileDeleted(File file) {
        this.file = file;
    }

    @Override
    public boolean reverseAction() {
        return false;
    }

}
