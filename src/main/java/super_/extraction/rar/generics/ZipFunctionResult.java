package super_.extraction.rar.generics;

import java.util.Collections;
import java.util.List;

/**
 * What an operation hands back: whether it worked, a message for the user, the lines to list,
 * and the records of what it changed on disk and did not undo.
 */
public class ZipFunctionResult {

    public final boolean isSuccessful;

    /**
     * Set when the util could not take the file, or stopped; runOnUtils then asks no other util.
     */
    public final boolean isZipVersionIncompatible;

    public final List<ZipFunctionResultItem> items;

    private final String message;

    /**
     * A string resource shown in place of the message, which is then its fallback; 0 for none.
     */
    private final int messageId;

    private List<IZipFileUtilActionRecord> actionRecords;

    public ZipFunctionResult(IZipFunctionUtil util, String fileName, boolean isSuccessful, boolean isZipVersionCompatible, String message, String details, List<ZipFunctionResultItem> items, String path) {
        this(util, fileName, isSuccessful, isZipVersionCompatible, message, details, items, path, 0);
    }

    public ZipFunctionResult(IZipFunctionUtil util, String fileName, boolean isSuccessful, boolean isZipVersionCompatible, String message, String details, List<ZipFunctionResultItem> items, String path, int messageId) {
        this.isSuccessful = isSuccessful;
        this.isZipVersionIncompatible = !isZipVersionCompatible;
        this.message = message;
        this.items = items;
        this.messageId = messageId;
    }

    public ZipFunctionResult(String message, boolean isZipVersionCompatible, boolean isSuccessful, String path) {
        this(null, null, isSuccessful, isZipVersionCompatible, message, null, Collections.<ZipFunctionResultItem>emptyList(), path);
    }

    public String getMessage() {
        return messageId != 0 ? AbstractQuickZipActivity.getStringSafe(messageId, message) : message;
    }

    public void setActionRecords(List<IZipFileUtilActionRecord> actionRecords) {
        this.actionRecords = actionRecords;
    }

}
