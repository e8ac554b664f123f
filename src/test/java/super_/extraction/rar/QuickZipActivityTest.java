/*
 * Drives the real screen under Robolectric. Each test fills the source and destination fields and
 * clicks a button, then waits through StartQuickZip.awaitMessage until the worker's result has
 * reached the message view. It then checks the message, the listed lines, or the files on disk
 * through ZipFunctionsFactoryTest.listing. A fresh a.zip and a fresh activity are made before each
 * test.
 */
package super_.extraction.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static super_.extraction.rar.generics.ZipFunctionsFactoryTest.listing;
import static super_.extraction.rar.generics.ZipFunctionsFactoryTest.write;
import static super_.extraction.rar.generics.ZipFunctionsFactoryTest.zip;

import android.content.Intent;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import super_.extraction.rar.generics.ZipFunctionResultItem;

@RunWith(RobolectricTestRunner.class)
public class QuickZipActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File archive;

    private QuickZipActivity activity;

    @Before
    public void openTheApp() throws IOException {
        // Three entries: the folder entry docs/, docs/a.txt and b.txt, which is why Info reports a
        // file count of 3.
        archive = zip(temp.newFile("a.zip"), "docs/", "", "docs/a.txt", "A", "b.txt", "B");
        activity = Robolectric.buildActivity(QuickZipActivity.class).setup().get();
    }

    private void fill(String source, String destination) {
        ((EditText) activity.findViewById(R.id.source)).setText(source);
        ((EditText) activity.findViewById(R.id.destination)).setText(destination);
    }

    /**
     * performClick runs onClick on this thread, which empties the message and starts the worker;
     * awaitMessage then runs the posted UI work until the message is no longer empty.
     */
    private String click(int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        return StartQuickZip.awaitMessage(activity).getText().toString();
    }

    /**
     * Each line is the item's toString, that is, the text the list shows.
     */
    private List<String> shownItems() {
        Adapter adapter = ((ListView) activity.findViewById(R.id.items)).getAdapter();
        List<String> lines = new ArrayList<String>();
        for (int position = 0; position < adapter.getCount(); position++) {
            lines.add(adapter.getItem(position).toString());
        }
        return lines;
    }

    @Test
    public void openingAZipShowsItsEntries() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive));
        // The activity is rebuilt with a VIEW intent, so onCreate itself fills the source field
        // and starts Info, and no click is needed.
        activity = Robolectric.buildActivity(QuickZipActivity.class, intent).setup().get();
        assertEquals("Information for " + archive + " retrieved successfully", StartQuickZip.awaitMessage(activity).getText().toString());
        assertEquals(archive.getPath(), ((EditText) activity.findViewById(R.id.source)).getText().toString());
        assertTrue(shownItems().toString(), shownItems().containsAll(List.of("1. docs/", "   File count: 3 : ")));
    }

    @Test
    public void extractWritesEveryEntry() throws Exception {
        File destination = new File(temp.getRoot(), "out");
        fill(archive.getPath(), destination.getPath());
        assertEquals(archive + " extracted successfully", click(R.id.extract));
        assertEquals("b.txt=B docs/a.txt=A", listing(destination));
    }

    @Test
    public void extractWritesOnlyTheCheckedEntries() throws Exception {
        File destination = new File(temp.getRoot(), "out");
        fill(archive.getPath(), destination.getPath());
        // Info runs first so that the list holds the archive's entries and can be checked.
        click(R.id.info);
        ListView items = activity.findViewById(R.id.items);
        for (int position = 0; position < items.getCount(); position++) {
            if ("b.txt".equals(((ZipFunctionResultItem) items.getItemAtPosition(position)).pathWithinZip)) {
                // Checks the b.txt line, so getCheckedEntries returns only b.txt and Extract takes
                // the selected-items path.
                items.performItemClick(null, position, position);
            }
        }
        assertEquals("Selected items from " + archive + " extracted successfully", click(R.id.extract));
        assertEquals("b.txt=B", listing(destination));
    }

    @Test
    public void compressPacksAFolderUnderItsName() throws Exception {
        // The source is the folder itself, so putFiles keys every file under docs/, and extracting
        // the new zip shows those keys.
        File folder = temp.newFolder("docs");
        write(new File(folder, "a.txt"), "A");
        write(new File(folder, "sub/b.txt"), "B");
        File zipFile = new File(temp.getRoot(), "docs.zip");
        fill(folder.getPath(), zipFile.getPath());
        assertEquals("Files compressed into " + zipFile + " created", click(R.id.compress));

        File extracted = new File(temp.getRoot(), "extracted");
        fill(zipFile.getPath(), extracted.getPath());
        click(R.id.extract);
        assertEquals("docs/a.txt=A docs/sub/b.txt=B", listing(extracted));
    }

    @Test
    public void cancelStopsARunningExtractionAndDeletesWhatItWrote() throws Exception {
        File big = new File(temp.getRoot(), "big.zip");
        // Four entries of 16 blocks of 1 << 20 zero bytes each, 64 MiB in all, so extraction lasts
        // long enough to be cancelled midway.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(big))) {
            for (int entry = 0; entry < 4; entry++) {
                out.putNextEntry(new ZipEntry("big" + entry + ".bin"));
                for (int megabyte = 0; megabyte < 16; megabyte++) {
                    out.write(new byte[1 << 20]);
                }
            }
        }
        File destination = new File(temp.getRoot(), "out");
        fill(big.getPath(), destination.getPath());
        ((CheckBox) activity.findViewById(R.id.delete_on_cancel)).setChecked(true);
        activity.findViewById(R.id.extract).performClick();
        // The 60-second limit keeps the loop from hanging if extraction never reaches big1.bin.
        long end = System.currentTimeMillis() + 60000;
        // big0.bin is whole once big1.bin is begun: only delete_on_cancel removes it
        while (!new File(destination, "big1.bin").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // The extract click emptied the message and Cancel does not touch it, so this waits for
        // the cancelled job's own result message.
        assertEquals("User cancelled process", click(R.id.cancel));
        // With delete_on_cancel checked, big0.bin, already written whole, is gone too.
        assertEquals("", listing(destination));
    }

    @Test
    public void conflictModeChosenOnTheScreenTakesEffectButSparesTheArchive() throws Exception {
        File destination = temp.newFolder("out");
        // The archive lies inside the destination, so RENAME_ALL_OLD_FILES would reach it if
        // onClick did not pass it as untouchable.
        File inside = zip(new File(destination, "in.zip"), "b.txt", "B");
        write(new File(destination, "b.txt"), "old");
        Spinner modes = activity.findViewById(R.id.conflict_handling);
        for (int position = 0; position < modes.getCount(); position++) {
            // The spinner's entries are plain enum names, so the mode is found by its text.
            if ("RENAME_ALL_OLD_FILES".equals(modes.getItemAtPosition(position))) {
                modes.setSelection(position);
            }
        }
        fill(inside.getPath(), destination.getPath());
        click(R.id.extract);
        // Only the start is compared, because in.zip's content after "=" is binary zip data; the
        // old b.txt is renamed to b_OLD.txt and in.zip keeps its name.
        assertTrue(listing(destination), listing(destination).startsWith("b.txt=B b_OLD.txt=old in.zip="));
    }

}
