/*
 * Records a file that an operation created; undoing it deletes the file and returns what
 * ZipFunctionsFactory.deleteFile reports.
 */
package super_.extraction.rar.generics;

import java.io.File;

public class FileCreated implements IZipFileUtilActionRecord {

    private final File file;

    public FileCreated(File file) {
        this.file = file;
    }

    @Override
    public boolean reverseAction() {
        return ZipFunctionsFactory.deleteFile(file);
    }

}
