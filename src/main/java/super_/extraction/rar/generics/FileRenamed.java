/*
 * Records a rename; undoing it moves the file back to its old name and returns renameTo's result,
 * which is false when the move back fails.
 */
package super_.extraction.rar.generics;

import java.io.File;

public class FileRenamed implements IZipFileUtilActionRecord {

    private final File from;

    private final File to;

    public FileRenamed(File from, File to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean reverseAction() {
        return to.renameTo(from);
    }

}
