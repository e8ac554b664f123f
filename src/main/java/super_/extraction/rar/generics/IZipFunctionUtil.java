/*
 * Apart from isCompatible, each method takes a ProgressHandler for reporting and an IntentChange
 * it can check to stop early; the info, extract and compress calls answer with a
 * ZipFunctionResult.
 */
package super_.extraction.rar.generics;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One archive format's operations; ZipFunctionsFactory runs each registered util in turn.
 */
public interface IZipFunctionUtil {

    /**
     * In the tests a plain text file gives false and a real zip gives true.
     */
    boolean isCompatible(File file);

    long getUncompressedNumberOfBytes(File archive, List<String> onlySelectedItems, ProgressHandler progressHandler, IntentChange intentChange);

    ZipFunctionResult getZipFileInfoAndContentInfo(File file, ProgressHandler progressHandler, IntentChange intentChange);

    /**
     * untouchableFiles holds absolute paths that conflict handling must not delete, move or
     * rename; the tests pass null for none.
     */
    ZipFunctionResult extract(File zipToBeExtracted, File destinationDirectory, ProgressHandler progressHandler, IntentChange intentChange, List<String> untouchableFiles);

    ZipFunctionResult extractSomeItems(File zipToBeExtracted, List<String> fileNames, File destinationDirectory, ProgressHandler progressHandler, IntentChange intentChange, List<String> untouchableFiles);

    /**
     * Keys are paths inside the zip being created, and values are the files on disk.
     */
    ZipFunctionResult compress(Map<String, File> individualFilesToCompress, File zipFileToCreate, ProgressHandler progressHandler, IntentChange intentChange, List<String> untouchableFiles);

}
