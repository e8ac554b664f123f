package super_.extraction.rar.generics;

import java.util.Locale;

/**
 * Holds the filename-conflict settings that the utils read, and hands progress on to the
 * factory's helpers, which ignore a null handler.
 */
public abstract class AbstractZipFunctionUtil implements IZipFunctionUtil {

    /**
     * null, the default, leaves the old file where it is and the new one overwrites it.
     */
    protected FilenameConflictHandling filenameConflictHandling;

    protected boolean filenameConflictHandleFolders;

    protected boolean deleteExtractedFilesOnCancel;

    public void setFilenameConflictHandling(FilenameConflictHandling filenameConflictHandling) {
        this.filenameConflictHandling = filenameConflictHandling;
    }

    public void setFilenameConflictHandleFolders(boolean filenameConflictHandleFolders) {
        this.filenameConflictHandleFolders = filenameConflictHandleFolders;
    }

    public void setDeleteExtractedFilesOnCancel(boolean deleteExtractedFilesOnCancel) {
        this.deleteExtractedFilesOnCancel = deleteExtractedFilesOnCancel;
    }

    protected static void tickProgress(ProgressHandler progressHandler, int tickCount) {
        ZipFunctionsFactory.tickProgress(progressHandler, tickCount);
    }

    protected static void setProgress(ProgressHandler progressHandler, int progress) {
        ZipFunctionsFactory.setProgress(progressHandler, progress);
    }

    protected static void setProgressText(ProgressHandler progressHandler, CharSequence text) {
        ZipFunctionsFactory.setProgressText(progressHandler, text);
    }

    protected static void completeProgress(ProgressHandler progressHandler) {
        ZipFunctionsFactory.completeProgress(progressHandler);
    }

    /**
     * 500 gives "500 B", 1536 gives "1.5 KB".
     */
    protected static String printSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int unit = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

}
