/*
 * Validates user-chosen paths for zip extraction, partial extraction, compression and size
 * queries, then hands each operation to a list of format utils that holds only the normal zip
 * util. Each public operation wraps its call in an anonymous adapter and passes it to runOnUtils
 * or runOnUtilsForNumber, which start and complete the progress handler around the loop over the
 * utils. The String-path overloads check inputs in a fixed order and return an error result at the
 * first failure, before any util runs. The File-path overloads skip those checks. The remaining
 * static helpers forward to a progress handler only when it is non-null, and delete files
 * recursively.
 */
package super_.extraction.rar.generics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import super_.extraction.rar.R;

/**
 * ATTENTION: at the moment only Normal Zip Format is supported,
 * additional formats may be added here
 *
 */
public class ZipFunctionsFactory {

    /**
     * Eager single instance; the static operations reach the util list only through it, so every
     * caller shares that list.
     */
    private static final ZipFunctionsFactory instance = new ZipFunctionsFactory();

    /**
     * Returned by runOnUtils when no util produced a result, for example when the util list is
     * empty; every such caller gets this same instance.
     */
    public static final ZipFunctionResult NO_RESULT = new ZipFunctionResult(null, "", false, false, "Operation unsuccessful", null, Arrays.asList(new ZipFunctionResultItem[] { new ZipFunctionResultItem(null, "Operation unsucessful", false, false, null) }), null, R.string.general_error_operation_unsuccessful);

    /**
     * Shared result for a null or empty source path; its last argument is the string resource id
     * for the localized message.
     */
    public static final ZipFunctionResult RESULT_NO_FILE_SELECTED = new ZipFunctionResult(null, "", false, true, "No file selected", null, Arrays.asList(new ZipFunctionResultItem[] { new ZipFunctionResultItem(null, "No file selected", false, false, null) }), null, R.string.general_error_no_file_selected);

    /**
     * Fixed message without the file name; the missing-file checks below build their own results
     * that include the name.
     */
    public static final ZipFunctionResult RESULT_FILE_DOES_NOT_EXIST = new ZipFunctionResult(null, "", false, true, "Selected file does not exist or cannot be accessed", null, Arrays.asList(new ZipFunctionResultItem[] { new ZipFunctionResultItem(null, "Selected file does not exist or cannot be accessed", false, false, null) }), null, R.string.general_error_selected_file_cannot_be_accessed);

    /**
     * Tried in list order by both runners and read anew on every operation, so a list set through
     * setFunctionUtils applies from the next call on.
     */
    private List<IZipFunctionUtil> functionUtils = new ArrayList<IZipFunctionUtil>();

    private ZipFunctionsFactory() {
        // Only the normal zip util is registered, so each runner loop makes a single call unless
        // the list is replaced.
        this.functionUtils.add(NormalZipFileUtil.getInstance());
    }

    protected List<IZipFunctionUtil> getFunctionUtils() {
        return functionUtils;
    }

    protected void setFunctionUtils(List<IZipFunctionUtil> functionUtils) {
        this.functionUtils = functionUtils;
    }

    /**
     * Runs the operation on each util in turn; a result that reports isZipVersionIncompatible ends
     * the loop, otherwise the last util's result is kept, even when it is null and an earlier one
     * was not.
     */
    private static ZipFunctionResult runOnUtils(ZipOperation function, ProgressHandler progressHandler, IntentChange intentChange) {
        startProgress(progressHandler);
        ZipFunctionResult result = null;
        for (IZipFunctionUtil util : instance.getFunctionUtils()) {
            result = function.run(util, progressHandler, intentChange);
            if (result != null && result.isZipVersionIncompatible) {
                break;
            }
        }
        // Progress is completed on both branches, and a null result becomes NO_RESULT, so this
        // method does not return null.
        if (result == null) {
            completeProgress(progressHandler);
            result = NO_RESULT;
        }
        else {
            completeProgress(progressHandler);
        }
        return result;
    }

    /**
     * Starts at -1, which is returned for an empty list; the first positive count ends the loop,
     * while zero or a negative value lets the next util try. Example: utils giving 0 then 1200
     * return 1200, and a first util giving 1200 means the second is never called.
     */
    private static long runOnUtilsForNumber(ZipOperation function, ProgressHandler progressHandler, IntentChange intentChange) {
        startProgress(progressHandler);
        long result = -1;
        for (IZipFunctionUtil util : instance.getFunctionUtils()) {
            result = function.runForNumber(util, progressHandler, intentChange);
            if (result > 0) {
                break;
            }
        }
        completeProgress(progressHandler);
        return result;
    }

    /**
     * No path checks here, unlike the String overload; the File goes to the utils as given.
     */
    public static ZipFunctionResult getZipFileInfoAndContentInfo(final File path, ProgressHandler progressHandler, IntentChange intentChange) {
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                    IntentChange intentChange) {
                return util.getZipFileInfoAndContentInfo(path, progressHandler, intentChange);
            }
        }, progressHandler, intentChange);
    }

    /**
     * Delegates directly with no checks on source or destination; the String overload validates
     * and creates the destination first.
     */
    public static ZipFunctionResult extract(final File source, final File destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                    IntentChange intentChange) {
                return util.extract(source, destination, progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * Same unchecked delegation as extract, passing the list of names or paths within the archive
     * through unchanged.
     */
    public static ZipFunctionResult extractSomeItems(final File source, final List<String> filenamesOrPathsWithinZipFile, final File destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                    IntentChange intentChange) {
                return util.extractSomeItems(source, filenamesOrPathsWithinZipFile, destination, progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * The destination is handed over as given; the String overload creates and checks it first.
     */
    public static ZipFunctionResult compress(final Map<String, File> pathMap, final  File destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                                         IntentChange intentChange) {
                return util.compress(pathMap, destination, progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * A null or empty path gives the shared no-file result; a missing file gives a new result
     * whose English text is built here rather than through getStringSafe.
     */
    public static ZipFunctionResult getZipFileInfoAndContentInfo(String path, ProgressHandler progressHandler, IntentChange intentChange) {
        if (path == null || path.length() == 0) {
            return RESULT_NO_FILE_SELECTED;
        }
        File file = new File(path);
        if (!file.exists()) {
            String resultLine = "Selected file (" + file.getName() + ")" + " DOES NOT EXIST";
            return new ZipFunctionResult(resultLine, true, false, path);
        }
        return getZipFileInfoAndContentInfo(file, progressHandler, intentChange);
    }

    /**
     * A null or missing file returns -1 at once, without starting or completing the progress
     * handler.
     */
    public static long getUncompressedNumberOfBytes(final File file, final List<String> selectedItems, ProgressHandler progressHandler, IntentChange intentChange) {
        if (file == null || !file.exists()) {
            return -1;
        }

        return runOnUtilsForNumber(new AbstractZipOperationAdapter() {

            @Override
            public long runForNumber(IZipFunctionUtil util, ProgressHandler progressHandler, IntentChange intentChange) {
                return util.getUncompressedNumberOfBytes(file, selectedItems, progressHandler, intentChange);
            }
        }, progressHandler, intentChange);
    }

    /**
     * Checks run in a fixed order and the first failure returns: empty source, missing source,
     * empty destination, destination that exists but is no directory, directory creation failure,
     * then write permission. Each of these error results carries the source path, not the
     * destination.
     */
    public static ZipFunctionResult extract(String source, String destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        if (source == null || source.length() == 0) {
            return RESULT_NO_FILE_SELECTED;
        }
        final File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            String resultLine = sourceFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_does_not_exist, "does not exist");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        if (destination == null || destination.length() == 0) {
            return new ZipFunctionResult(AbstractQuickZipActivity.getStringSafe(R.string.factory_error_no_destination_path_selected, "No Destination path selected"), true, false, source);
        }
        final File destinationFile = new File(destination);
        if (destinationFile.exists() && !destinationFile.isDirectory()) {
            String resultLine = destinationFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_is_not_a_valid_directory, "is not a valid directory");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        // mkdirs also creates missing parents, so a destination such as out/a/b with none of them
        // existing is built in one call; a false return or a still-missing directory gives the
        // not-a-valid-directory message.
        if (!destinationFile.exists()) {
            boolean created = destinationFile.mkdirs();
            if (!created || !destinationFile.exists()) {
                String resultLine = destinationFile.getName() + " "
                        + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_is_not_a_valid_directory, "is not a valid directory");
                return new ZipFunctionResult(resultLine, true, false, source);
            }
        }
        // Checked after creation, so the permission of the directory that will receive the entries
        // is tested whether it existed before or was just made.
        if (!destinationFile.canWrite()) {
            String resultLine = destinationFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_cannot_be_modified, "cannot be modified");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        // sourceFile and destinationFile are final so the anonymous adapter can capture them.
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                    IntentChange intentChange) {
                return util.extract(sourceFile, destinationFile, progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * The destination is a file here, not a directory. Missing parent directories and an empty
     * destination file are created before writing, so canWrite can be checked on a real file; that
     * empty file is then deleted again.
     */
    public static ZipFunctionResult compress(final Map<String, File> pathMap, final String destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        // Error results in this overload carry the destination path.
        if (pathMap == null || pathMap.size() == 0) {
            return new ZipFunctionResult(AbstractQuickZipActivity.getStringSafe(R.string.factory_error_no_files_selected_as_contents_of_the_zip_file, "No files selected as contents of the zip file"), true, false, destination);
        }

        if (destination == null || destination.length() == 0) {
            return new ZipFunctionResult(AbstractQuickZipActivity.getStringSafe(R.string.factory_error_no_destination_path_selected, "No Destination path selected"), true, false, destination);
        }
        final File file = new File(destination);
        // Remembers whether this method made the file, so a placeholder it created is deleted
        // later while an existing file is kept and only checked for write permission.
        final boolean createdForTheChecks = !file.exists();
        if (createdForTheChecks) {
            File parent = file.getParentFile();
            // getParentFile is null for a bare file name with no directory part, and then no
            // directories are made.
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                // When the parent could not be made, this throws IOException and the file stays
                // missing.
                file.createNewFile();
            } catch (IOException e) {
                // existence is checked below
            }
            if (!file.exists()) {
                String resultLine = file.getName() + " "
                        + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_cannot_be_created, "cannot be created");
                return new ZipFunctionResult(resultLine, true, false, destination);
            }
        }
        // For an existing destination this tests the old file itself, which is left in place, so
        // the util receives it as present.
        if (!file.canWrite()) {
            String resultLine = file.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_cannot_be_modified, "cannot be modified");
            return new ZipFunctionResult(resultLine, true, false, destination);
        }
        if (createdForTheChecks) {
            // Removed again, so the util does not take it for an old file in a name conflict.
            file.delete();
        }
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                                         IntentChange intentChange) {
                // A fresh File is built from the same path for each util call rather than reusing
                // file.
                return util.compress(pathMap, new File(destination), progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * Validation mirrors the String extract overload step by step; only the final call differs,
     * passing the selected entry names through without checks.
     */
    public static ZipFunctionResult extractSomeItems(String source, final List<String> filenamesOrPathsWithinZipFile, String destination, ProgressHandler progressHandler, IntentChange intentChange, final List<String> untouchablePaths) {
        if (source == null || source.length() == 0) {
            return RESULT_NO_FILE_SELECTED;
        }
        final File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            String resultLine = sourceFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_does_not_exist, "does not exist");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        if (destination == null || destination.length() == 0) {
            return new ZipFunctionResult(AbstractQuickZipActivity.getStringSafe(R.string.factory_error_no_destination_path_selected, "No Destination path selected"), true, false, source);
        }
        final File destinationFile = new File(destination);
        if (destinationFile.exists() && !destinationFile.isDirectory()) {
            String resultLine = destinationFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_is_not_a_valid_directory, "is not a valid directory");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        if (!destinationFile.exists()) {
            boolean created = destinationFile.mkdirs();
            if (!created || !destinationFile.exists()) {
                String resultLine = destinationFile.getName() + " "
                        + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_is_not_a_valid_directory, "is not a valid directory");
                return new ZipFunctionResult(resultLine, true, false, source);
            }
        }
        if (!destinationFile.canWrite()) {
            String resultLine = destinationFile.getName() + " "
                    + AbstractQuickZipActivity.getStringSafe(R.string.factory_error_suffix_cannot_be_modified, "cannot be modified");
            return new ZipFunctionResult(resultLine, true, false, source);
        }
        return runOnUtils(new AbstractZipOperationAdapter() {

            @Override
            public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler,
                    IntentChange intentChange) {
                return util.extractSomeItems(sourceFile, filenamesOrPathsWithinZipFile, destinationFile, progressHandler, intentChange, untouchablePaths);
            }
        }, progressHandler, intentChange);
    }

    /**
     * Same forwarding as tickProgress: the count goes to tick in one call, with no loop here.
     */
    public static void tickProgressMultipleTimes(ProgressHandler progressIndicator, final int tickCount) {
        if (progressIndicator != null) {
            progressIndicator.tick(tickCount);
        }
    }

    /**
     * The text is cleared before reset and show, so the handler is shown with empty text rather
     * than an earlier message.
     */
    public static void startProgress(ProgressHandler progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setText("");
            progressIndicator.reset();
            progressIndicator.show();
        }
    }

    /**
     * Called by both runners after their loop; text is cleared after complete, and the handler
     * stays visible, since hiding is left to hideProgress.
     */
    public static void completeProgress(ProgressHandler progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.complete();
            progressIndicator.setText("");
        }
    }

    public static void hideProgress(ProgressHandler progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setText("");
            progressIndicator.hide();
        }
    }

    /**
     * Deletes depth first: null or missing input gives false, and a directory is removed only
     * after all its children were removed.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean result = true;
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // listFiles returns null when the listing fails; then no children are visited and the
            // directory delete is still tried, which fails if the directory is not empty.
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    // The &= keeps deleting the remaining children after a failure while recording
                    // it; the directory delete below is then skipped by the short-circuit.
                    // Example: children a deleted and b not deleted give result false, so the
                    // directory stays and false is returned.
                    result &= deleteFile(subFile);
                }
            }

            return result && file.delete();
        }

        return file.delete();
    }

    public static void setProgressText(ProgressHandler progressIndicator, CharSequence text) {
        if (progressIndicator != null) {
            progressIndicator.setText(text);
        }
    }

    public static void tickProgress(ProgressHandler progressIndicator, final int tickCount) {
        if (progressIndicator != null) {
            progressIndicator.tick(tickCount);
        }
    }

    /**
     * Passes an absolute progress value to setProgress; a null handler is ignored, as in the other
     * helpers.
     */
    public static void setProgress(ProgressHandler progressIndicator, int progress) {
        if (progressIndicator != null) {
            progressIndicator.setProgress(progress);
        }
    }

}
