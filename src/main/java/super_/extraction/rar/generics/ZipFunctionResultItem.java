/*
 * A list line whose toString is its text, so an ArrayAdapter shows it as is; entry lines also
 * carry the path that extracting selected items needs.
 */
package super_.extraction.rar.generics;

import java.io.File;

/**
 * A line of a result. A zip entry's line can be selected and names the entry.
 */
public class ZipFunctionResultItem {

    public final boolean isSelectable;

    public final String pathWithinZip;

    private String textRepresentation;

    public ZipFunctionResultItem(String textRepresentation) {
        // A text-only line: it cannot be selected and has no entry path.
        this(null, textRepresentation, false, false, null);
    }

    public ZipFunctionResultItem(File file, String textRepresentation, boolean isSelectable, boolean isSelected, String pathWithinZip) {
        this.textRepresentation = textRepresentation;
        this.isSelectable = isSelectable;
        this.pathWithinZip = pathWithinZip;
    }

    public void setTextRepresentation(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    @Override
    public String toString() {
        return textRepresentation;
    }

}
