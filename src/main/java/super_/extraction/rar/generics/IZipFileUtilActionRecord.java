package super_.extraction.rar.generics;

/**
 * A change that an operation made on disk, kept so that it can be undone.
 */
public interface IZipFileUtilActionRecord {

    /**
     * @return true when the change was undone
     */
    boolean reverseAction();

}
