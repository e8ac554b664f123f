/*
 * Turns the screen's fields into zip jobs. A click on Info, Extract or Compress copies the spinner
 * and checkbox settings into the shared NormalZipFileUtil, then reads both paths and the checked
 * entries on the UI thread. It then calls ZipFunctionsFactory on a new thread. The worker reports
 * through progressHandler, which posts each view change back to the UI thread. It checks
 * currentRequest through its IntentChange, so any later click, Cancel included, makes the running
 * job's request no longer needed. The result comes back the same way and replaces the message and
 * the list.
 */
package super_.extraction.rar;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import super_.extraction.rar.generics.AbstractQuickZipActivity;
import super_.extraction.rar.generics.FilenameConflictHandling;
import super_.extraction.rar.generics.IntentChange;
import super_.extraction.rar.generics.NormalZipFileUtil;
import super_.extraction.rar.generics.ProgressHandler;
import super_.extraction.rar.generics.ZipFunctionResult;
import super_.extraction.rar.generics.ZipFunctionResultItem;
import super_.extraction.rar.generics.ZipFunctionsFactory;

/**
 * The app's screen: runs the zip functions on a worker thread, one job at a time.
 */
public class QuickZipActivity extends AbstractQuickZipActivity implements View.OnClickListener {

    private EditText source;
    private EditText destination;
    /**
     * Position 0 is the default entry, and a position p above 0 stands for
     * FilenameConflictHandling.values()[p - 1]; onClick depends on that order.
     */
    private Spinner conflictHandling;
    private CheckBox handleFolders;
    private CheckBox deleteOnCancel;
    private ProgressBar progress;
    private TextView progressText;
    private TextView message;
    private ListView items;
    /**
     * Its positions are the ListView's positions, which getCheckedEntries matches against the
     * checked-position array.
     */
    private ArrayAdapter<ZipFunctionResultItem> itemsAdapter;

    /**
     * The running job's request. A new job or Cancel replaces it, so the old one is no longer
     * needed.
     */
    private volatile IntentChange currentRequest;

    /**
     * Called from the worker thread, so every view change goes through runOnUiThread; reset and
     * complete go through setProgress and are posted the same way.
     */
    private final ProgressHandler progressHandler = new ProgressHandler() {

        @Override
        public void tick(int amount) {
            runOnUiThread(() -> progress.incrementProgressBy(amount));
        }

        @Override
        public void setProgress(int value) {
            runOnUiThread(() -> progress.setProgress(value));
        }

        @Override
        public void setText(CharSequence text) {
            runOnUiThread(() -> progressText.setText(text));
        }

        @Override
        public void reset() {
            setProgress(0);
        }

        @Override
        public void show() {
            runOnUiThread(() -> progress.setVisibility(View.VISIBLE));
        }

        @Override
        public void complete() {
            setProgress(progress.getMax());
        }

        @Override
        public void hide() {
            runOnUiThread(() -> progress.setVisibility(View.INVISIBLE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the base class stores the application context here, and the engine needs
        // it to read string resources from the worker thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_zip);
        source = findViewById(R.id.source);
        destination = findViewById(R.id.destination);
        conflictHandling = findViewById(R.id.conflict_handling);
        handleFolders = findViewById(R.id.handle_folders);
        deleteOnCancel = findViewById(R.id.delete_on_cancel);
        progress = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        message = findViewById(R.id.message);
        items = findViewById(R.id.items);

        // The default label comes first, then the enum names in declaration order, so position 1
        // is DELETE_OLD_FILE and position 7 is RENAME_NEW_FILE.
        List<String> modes = new ArrayList<String>();
        modes.add(getString(R.string.conflict_handling_default));
        for (FilenameConflictHandling mode : FilenameConflictHandling.values()) {
            modes.add(mode.name());
        }
        conflictHandling.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modes));

        // Only zip entries can be checked.
        itemsAdapter = new ArrayAdapter<ZipFunctionResultItem>(this, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public boolean isEnabled(int position) {
                // Lines made with the text-only ZipFunctionResultItem constructor have
                // isSelectable false, so the list treats them as disabled and they cannot be
                // checked.
                return getItem(position).isSelectable;
            }
        };
        items.setAdapter(itemsAdapter);

        // The four buttons share one listener, and onClick tells them apart by view id.
        for (int id : new int[] { R.id.info, R.id.extract, R.id.compress, R.id.cancel }) {
            findViewById(id).setOnClickListener(this);
        }

        Intent intent = getIntent();
        // When the screen is opened on a file through a VIEW intent, the URI's path fills the
        // source field and Info runs straight away, as if it were clicked.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            source.setText(intent.getData().getPath());
            onClick(findViewById(R.id.info));
        }
    }

    @Override
    public void onClick(View view) {
        // Cleared before anything else, so the running job's IntentChange turns false on every
        // click; for Cancel that is the whole action.
        currentRequest = null;
        final int job = view.getId();
        if (job == R.id.cancel) {
            return;
        }
        final IntentChange request = new IntentChange() {
            @Override
            public boolean isRequestStillNeeded() {
                // Compares by identity, so this request stays needed only until another click
                // replaces or clears currentRequest.
                return currentRequest == this;
            }
        };
        currentRequest = request;

        NormalZipFileUtil util = NormalZipFileUtil.getInstance();
        int mode = conflictHandling.getSelectedItemPosition();
        // Position 0 gives null, the default handling; position 6, for example, gives values()[5],
        // which is RENAME_ALL_OLD_FILES.
        util.setFilenameConflictHandling(mode > 0 ? FilenameConflictHandling.values()[mode - 1] : null);
        util.setFilenameConflictHandleFolders(handleFolders.isChecked());
        util.setDeleteExtractedFilesOnCancel(deleteOnCancel.isChecked());

        // The views are read here on the UI thread, and the worker uses only these final copies.
        final String sourcePath = source.getText().toString();
        final String destinationPath = destination.getText().toString();
        final List<String> checkedEntries = getCheckedEntries();
        // An empty message marks a job under way, and the tests wait for it to fill.
        message.setText("");

        new Thread(() -> {
            final ZipFunctionResult result;
            if (job == R.id.info) {
                result = ZipFunctionsFactory.getZipFileInfoAndContentInfo(sourcePath, progressHandler, request);
            } else if (job == R.id.extract) {
                // The archive being read is never deleted, moved or renamed.
                List<String> untouchable = Collections.singletonList(new File(sourcePath).getAbsolutePath());
                // With nothing checked the whole archive is extracted; otherwise only the checked
                // entries' paths within the zip are extracted.
                result = checkedEntries.isEmpty()
                        ? ZipFunctionsFactory.extract(sourcePath, destinationPath, progressHandler, request, untouchable)
                        : ZipFunctionsFactory.extractSomeItems(sourcePath, checkedEntries, destinationPath, progressHandler, request, untouchable);
            } else {
                // The TreeMap keys are the paths inside the new zip, kept sorted; an empty source
                // field leaves the map empty, and the factory then reports that no files were
                // selected.
                Map<String, File> pathMap = new TreeMap<String, File>();
                if (sourcePath.length() > 0) {
                    File file = new File(sourcePath);
                    // The root keeps its own name, so a folder docs that holds sub/b.txt gives the
                    // key docs/sub/b.txt.
                    putFiles(pathMap, file.getName(), file);
                }
                // Each file being packed is passed as untouchable by absolute path, just as the
                // archive is when extracting.
                List<String> untouchable = new ArrayList<String>();
                for (File file : pathMap.values()) {
                    untouchable.add(file.getAbsolutePath());
                }
                result = ZipFunctionsFactory.compress(pathMap, destinationPath, progressHandler, request, untouchable);
            }
            runOnUiThread(() -> showResult(result));
        }).start();
    }

    private List<String> getCheckedEntries() {
        List<String> entries = new ArrayList<String>();
        SparseBooleanArray checked = items.getCheckedItemPositions();
        // Keeps only positions that are both checked and selectable and returns their entry paths;
        // with nothing checked the list is empty, which onClick takes as "extract everything".
        for (int position = 0; position < itemsAdapter.getCount(); position++) {
            ZipFunctionResultItem item = itemsAdapter.getItem(position);
            if (checked.get(position) && item.isSelectable) {
                entries.add(item.pathWithinZip);
            }
        }
        return entries;
    }

    /**
     * A folder's files go in under paths that start with the folder's name, e.g. "docs/a.txt".
     */
    private static void putFiles(Map<String, File> pathMap, String pathWithinZip, File file) {
        // listFiles gives null for anything that is not a readable folder, and such a path is
        // stored as one file; a folder recurses into each child, and an empty folder adds nothing.
        File[] children = file.listFiles();
        if (children == null) {
            pathMap.put(pathWithinZip, file);
            return;
        }
        for (File child : children) {
            putFiles(pathMap, pathWithinZip + "/" + child.getName(), child);
        }
    }

    private void showResult(ZipFunctionResult result) {
        message.setText(result.getMessage());
        // Choices are cleared before the lines change, so old checked positions do not carry over
        // to the new list.
        items.clearChoices();
        itemsAdapter.clear();
        itemsAdapter.addAll(result.items);
    }

}
