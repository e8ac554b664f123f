/*
 * Calls ZipFunctionsFactory directly, with a null ProgressHandler and IntentChange lambdas in
 * place of the screen. Before each test an activity is started so that the engine's messages
 * resolve to the app's strings. The settings of the NormalZipFileUtil instance are reset too,
 * since that instance is shared and keeps whatever an earlier test set. The static helpers zip,
 * write and listing build archives and files and read results back; QuickZipActivityTest uses them
 * as well.
 */
package super_.extraction.rar.generics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import super_.extraction.rar.QuickZipActivity;

@RunWith(RobolectricTestRunner.class)
public class ZipFunctionsFactoryTest {

    /**
     * Stays needed throughout, so a job given this never cancels itself.
     */
    private static final IntentChange NEEDED = () -> true;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The same instance that the screen configures, so settings made here reach the factory's
     * calls.
     */
    private final NormalZipFileUtil util = NormalZipFileUtil.getInstance();

    @Before
    public void startAppWithDefaultSettings() {
        // The engine reads its texts from the running app, and the settings are shared.
        Robolectric.buildActivity(QuickZipActivity.class).setup();
        util.setFilenameConflictHandling(null);
        util.setFilenameConflictHandleFolders(false);
        util.setDeleteExtractedFilesOnCancel(false);
    }

    /** Entries as name, content pairs; a name ending in "/" is a folder. */
    public static File zip(File file, String... namesAndContents) throws IOException {
        // Arguments are taken two at a time, so an odd count reads past the array's end and
        // throws; a folder entry such as "docs/" is given "" and gets no bytes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
        return file;
    }

    public static File write(File file, String content) throws IOException {
        // Creating the parent folders first lets nested paths such as sub/b.txt be written; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return file;
    }

    /** The files below a folder as "path=content", sorted. */
    public static String listing(File folder) throws IOException {
        // The TreeSet sorts by String order, so uppercase comes before lowercase and
        // "OLD_FILES/a.txt" lists before "a.txt"; only regular files count, so an empty folder
        // gives "" and a missing one makes Files.walk throw.
        TreeSet<String> lines = new TreeSet<String>();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                lines.add(folder.toPath().relativize(path) + "=" + new String(Files.readAllBytes(path), UTF_8));
            }
        }
        return String.join(" ", lines);
    }

    @Test
    public void infoListsEntriesAndReportsBadPaths() throws IOException {
        // 1536 bytes give "1.5 KB": log(1536) / log(1024) truncates to unit 1, 1536 / 1024 is 1.5,
        // and unit 1 picks K.
        File archive = zip(temp.newFile("a.zip"), "docs/", "", "docs/a.txt", "x".repeat(1536));
        ZipFunctionResult result = ZipFunctionsFactory.getZipFileInfoAndContentInfo(archive.getPath(), null, NEEDED);
        assertTrue(result.isSuccessful);
        List<String> lines = new ArrayList<String>();
        for (ZipFunctionResultItem item : result.items) {
            lines.add(item.toString());
        }
        // Two entries, the folder entry and the file.
        assertTrue(lines.toString(), lines.contains("   File count: 2 : "));
        assertTrue(lines.toString(), lines.contains("Uncompressed Size (estimated): 1.5 KB"));
        assertTrue(lines.toString(), lines.contains("1. docs/"));
        // The entry lines are numbered from 1, and the last one shows its uncompressed size and
        // the compressed size in bytes.
        assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("2\\. docs/a\\.txt\\(1.5 KB compressed to \\d+ B\\)"));
        assertEquals("docs/a.txt", result.items.get(lines.size() - 1).pathWithinZip);

        // A text file named .zip exists but cannot be read as a zip, so the failure names the
        // file.
        File text = write(temp.newFile("notes.zip"), "no zip here");
        result = ZipFunctionsFactory.getZipFileInfoAndContentInfo(text.getPath(), null, NEEDED);
        assertFalse(result.isSuccessful);
        assertTrue(result.getMessage(), result.getMessage().startsWith("Selected file (notes.zip) could not be read as a zip file:"));

        // An empty path returns the factory's shared constant itself, which assertSame checks by
        // identity.
        assertSame(ZipFunctionsFactory.RESULT_NO_FILE_SELECTED, ZipFunctionsFactory.getZipFileInfoAndContentInfo("", null, NEEDED));

        result = ZipFunctionsFactory.getZipFileInfoAndContentInfo(new File(temp.getRoot(), "gone.zip").getPath(), null, NEEDED);
        assertFalse(result.isSuccessful);
        assertEquals("Selected file (gone.zip) DOES NOT EXIST", result.getMessage());
    }

    @Test
    public void extractWritesAllEntriesOrTheNamedOnes() throws IOException {
        File archive = zip(temp.newFile("a.zip"), "docs/", "", "docs/a.txt", "A", "b.txt", "B");
        // None of these folders exist yet, so extraction has to create the destination.
        File all = new File(temp.getRoot(), "not/yet/there");
        ZipFunctionResult result = ZipFunctionsFactory.extract(archive.getPath(), all.getPath(), null, NEEDED, null);
        assertTrue(result.getMessage(), result.isSuccessful);
        assertEquals("b.txt=B docs/a.txt=A", listing(all));

        File some = temp.newFolder();
        // Only the named entry is written, and it keeps its folder path within the destination.
        result = ZipFunctionsFactory.extractSomeItems(archive.getPath(), Arrays.asList("docs/a.txt"), some.getPath(), null, NEEDED, null);
        assertTrue(result.getMessage(), result.isSuccessful);
        assertEquals("docs/a.txt=A", listing(some));
    }

    @Test
    public void extractChecksItsArguments() throws IOException {
        File archive = zip(temp.newFile("a.zip"), "a.txt", "A");
        ZipFunctionResult result = ZipFunctionsFactory.extract(archive.getPath(), "", null, NEEDED, null);
        assertFalse(result.isSuccessful);
        assertEquals("No Destination path selected", result.getMessage());

        // The archive itself is given as destination, so the destination is a file, not a
        // directory.
        result = ZipFunctionsFactory.extractSomeItems(archive.getPath(), Arrays.asList("a.txt"), archive.getPath(), null, NEEDED, null);
        assertFalse(result.isSuccessful);
        assertEquals("a.zip is not a valid directory", result.getMessage());
    }

    @Test
    public void extractRefusesAnEntryOutsideTheDestination() throws IOException {
        // The entry name climbs out of the destination, so the extraction fails and nothing lands
        // in either the parent folder or the destination.
        File archive = zip(temp.newFile("a.zip"), "../evil.txt", "E");
        File destination = temp.newFolder("out");
        ZipFunctionResult result = ZipFunctionsFactory.extract(archive.getPath(), destination.getPath(), null, NEEDED, null);
        assertFalse(result.isSuccessful);
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        assertEquals("", listing(destination));
    }

    @Test
    public void compressWritesAZipOfTheGivenFiles() throws IOException {
        // A new destination is no name conflict, so the zip keeps its name.
        util.setFilenameConflictHandling(FilenameConflictHandling.RENAME_NEW_FILE);
        Map<String, File> pathMap = new TreeMap<String, File>();
        pathMap.put("a.txt", write(temp.newFile("a.txt"), "A"));
        pathMap.put("sub/b.txt", write(temp.newFile("b.txt"), "B"));
        // The folder new does not exist yet and is created for the zip.
        File destination = new File(temp.getRoot(), "new/out.zip");
        ZipFunctionResult result = ZipFunctionsFactory.compress(pathMap, destination.getPath(), null, NEEDED, null);
        assertTrue(result.getMessage(), result.isSuccessful);
        File extracted = temp.newFolder();
        try (ZipFile zipFile = new ZipFile(destination)) {
            assertEquals(2, zipFile.size());
        }
        ZipFunctionsFactory.extract(destination.getPath(), extracted.getPath(), null, NEEDED, null);
        assertEquals("a.txt=A sub/b.txt=B", listing(extracted));

        // An empty map is rejected before any zip is written.
        result = ZipFunctionsFactory.compress(Collections.<String, File>emptyMap(), destination.getPath(), null, NEEDED, null);
        assertFalse(result.isSuccessful);
        assertEquals("No files selected as contents of the zip file", result.getMessage());

        // Cancelled during the first file's second read: the partial zip goes, the old one comes back.
        write(destination, "old");
        // RENAME_OLD_FILE moves the old out.zip aside before writing, and the cancel has to put it
        // back.
        util.setFilenameConflictHandling(FilenameConflictHandling.RENAME_OLD_FILE);
        pathMap.put("a.txt", write(temp.newFile("big.txt"), "A".repeat(2000)));
        AtomicInteger checks = new AtomicInteger();
        // incrementAndGet gives 1 and 2, which keep the job going, then 3, which stops it.
        result = ZipFunctionsFactory.compress(pathMap, destination.getPath(), null, () -> checks.incrementAndGet() < 3, null);
        assertFalse(result.isSuccessful);
        // Only out.zip with its old content is left, so neither the partial zip nor the renamed
        // copy remains.
        assertEquals("out.zip=old", listing(destination.getParentFile()));
    }

    /**
     * The destination starts with a.txt=old and other.txt=other, and the archive brings a.txt=new;
     * the caller gets the destination's sorted listing back.
     */
    private String extractOverOldFiles(FilenameConflictHandling mode, boolean oldFileUntouchable) throws IOException {
        File archive = zip(new File(temp.getRoot(), "new.zip"), "a.txt", "new");
        File destination = temp.newFolder();
        File oldFile = write(new File(destination, "a.txt"), "old");
        write(new File(destination, "other.txt"), "other");
        util.setFilenameConflictHandling(mode);
        List<String> untouchable = oldFileUntouchable ? Arrays.asList(oldFile.getAbsolutePath()) : null;
        ZipFunctionResult result = ZipFunctionsFactory.extract(archive.getPath(), destination.getPath(), null, NEEDED, untouchable);
        assertTrue(result.getMessage(), result.isSuccessful);
        return listing(destination);
    }

    @Test
    public void conflictModesDecideWhereTheOldAndTheNewFileGo() throws IOException {
        // The old a.txt is deleted and replaced, and other.txt is untouched.
        assertEquals("a.txt=new other.txt=other", extractOverOldFiles(FilenameConflictHandling.DELETE_OLD_FILE, false));
        // The old a.txt goes into an OLD_FILES subfolder, which sorts first because 'O' comes
        // before 'a'.
        assertEquals("OLD_FILES/a.txt=old a.txt=new other.txt=other", extractOverOldFiles(FilenameConflictHandling.MOVE_OLD_FILE, false));
        // _OLD goes in before the extension of the renamed old file.
        assertEquals("a.txt=new a_OLD.txt=old other.txt=other", extractOverOldFiles(FilenameConflictHandling.RENAME_OLD_FILE, false));
        // The old file stays, and the new one is written as a_NEW.txt.
        assertEquals("a.txt=old a_NEW.txt=new other.txt=other", extractOverOldFiles(FilenameConflictHandling.RENAME_NEW_FILE, false));
        // The _ALL_ mode moves other.txt too, although the archive has no file of that name.
        assertEquals("OLD_FILES/a.txt=old OLD_FILES/other.txt=other a.txt=new", extractOverOldFiles(FilenameConflictHandling.MOVE_ALL_OLD_FILES, false));
        // With the old a.txt untouchable, DELETE_OLD_FILE gives the same result as
        // RENAME_NEW_FILE: the new file is written as a_NEW.txt.
        assertEquals("a.txt=old a_NEW.txt=new other.txt=other", extractOverOldFiles(FilenameConflictHandling.DELETE_OLD_FILE, true));
    }

    /** Renames the old b.txt first, then cancels once a.txt has been written whole, before b.txt. */
    private ZipFunctionResult cancelAfterFirstEntry(File destination) throws IOException {
        write(new File(destination, "b.txt"), "old");
        util.setFilenameConflictHandling(FilenameConflictHandling.RENAME_ALL_OLD_FILES);
        File archive = zip(new File(temp.getRoot(), "ab.zip"), "a.txt", "AAAAA", "b.txt", "B");
        final File first = new File(destination, "a.txt");
        // File.length is 0 while a.txt does not exist, so the request stays needed until a.txt
        // holds all 5 bytes, and then stops before b.txt.
        return ZipFunctionsFactory.extract(archive.getPath(), destination.getPath(), null, () -> first.length() < 5, null);
    }

    @Test
    public void cancelStopsExtractionAndCanUndoWhatItDid() throws IOException {
        File kept = temp.newFolder();
        assertFalse(cancelAfterFirstEntry(kept).isSuccessful);
        // Without delete-on-cancel, both the written a.txt and the rename of the old b.txt remain.
        assertEquals("a.txt=AAAAA b_OLD.txt=old", listing(kept));

        // The setting stays on the shared util for the rest of this test, and the next @Before
        // resets it.
        util.setDeleteExtractedFilesOnCancel(true);
        File rolledBack = temp.newFolder();
        assertFalse(cancelAfterFirstEntry(rolledBack).isSuccessful);
        // With delete-on-cancel, a.txt is deleted and the rename is reversed, so only the old
        // b.txt remains.
        assertEquals("b.txt=old", listing(rolledBack));
    }

    @Test
    public void sizesAndCompatibility() throws IOException {
        File archive = zip(temp.newFile("a.zip"), "a.txt", "AAAAA", "b.txt", "BBB");
        // 5 bytes plus 3 bytes give 8; with only b.txt named, the count is 3.
        assertEquals(8, ZipFunctionsFactory.getUncompressedNumberOfBytes(archive, null, null, NEEDED));
        assertEquals(3, ZipFunctionsFactory.getUncompressedNumberOfBytes(archive, Arrays.asList("b.txt"), null, NEEDED));
        assertTrue(util.isCompatible(archive));
        assertFalse(util.isCompatible(write(temp.newFile("a.txt"), "no zip here")));
    }

}
