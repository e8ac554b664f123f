/*
 * Handles zip archives through java.util.zip: it checks whether a file opens as a zip, sums entry
 * sizes, lists an archive's contents as display rows, extracts all or selected entries, and builds
 * a new zip from a map of entry names to files. Progress goes through the inherited
 * setProgressText, tickProgress, setProgress and completeProgress helpers, usually as 10 points of
 * setup plus 90 points split evenly across entries. Extraction and compression log each file
 * system change as an action record (created, deleted, renamed). When the result is unsuccessful,
 * those records are reversed newest first, and the records that remain are attached to the result.
 * Name clashes go through handleFilenameConflict, which reads the inherited fields
 * filenameConflictHandling and filenameConflictHandleFolders. Cancellation is polled through
 * IntentChange.isRequestStillNeeded between entries and between buffer reads.
 */
package super_.extraction.rar.generics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import super_.extraction.rar.R;

/**
 * Used as a single shared object: the constructor is private and callers go through getInstance.
 */
public class NormalZipFileUtil extends AbstractZipFunctionUtil
{

    /**
     * Created eagerly when the class initializes, so getInstance never returns null and every
     * caller shares the same inherited conflict-handling settings.
     */
    private static final NormalZipFileUtil instance = new NormalZipFileUtil();

    public static NormalZipFileUtil getInstance()
    {
        return instance;
    }

    /**
     * private constructor prevents this class being instantiated from outside.
     */
    private NormalZipFileUtil()
    {
  
    }

    /**
     * Returns true only when ZipFile can open the file and hand out its entry enumeration. Any
     * exception returns false: a ZipException for a non-zip file, or an IOException for a missing
     * or unreadable one. The finally block closes the archive on both paths without changing the
     * value already chosen for return.
     */
    @Override
    public boolean isCompatible(final File file)
    {
        ZipFile zipFile = null;
  
        try
        {
            /*
             * To avoid the possibility of false positive identification, we'll
             * not only open the zip file, but will also enumerate its contents.
             */
            zipFile = new ZipFile( file );
  
            final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

            // The answer is not used, so an archive with zero entries still counts as compatible.
            zipEntries.hasMoreElements();
  
            return true;
  
        }
        catch( final Exception e )
        {
            // report the warning? Nope. Just end the test cleanly.
        }
        finally
        {
            if( zipFile != null )
            {
                try
                {
                    zipFile.close();
                }
                catch( final IOException e )
                {
                    // Eat this exception, too.
                    zipFile = null;
                }
            }
        }
  
        // Reached only after an exception, because the try block returns true on success.
        return false;
  
    }   
  

    
    /**
     * Sums ZipEntry.getSize over every entry, or only over the entries whose names appear in
     * onlySelectedItems. Any exception while opening or reading yields -1 instead of a total.
     * intentChange is not consulted, so this scan cannot be cancelled.
     */
    @Override
    public long getUncompressedNumberOfBytes(File archive, List<String> onlySelectedItems, ProgressHandler progressHandler, IntentChange intentChange)
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(archive);
            /*
             * This will allow us to enumerate all files within the zip file
             */
            final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            // The result is discarded; the while loop below asks the enumeration again before
            // reading each entry.
            zipEntries.hasMoreElements();
            
            /*
             * Now, we deal with progress handling
             */
            int progressForEachEntry = 0;
            // size() is the entry count from the central directory, which includes directory
            // entries.
            int numberOfItems = zipFile.size();
            
            if (numberOfItems != 0) {
                // Integer division, for example 3 entries give 33 points each (99 in total), while
                // more than 100 entries give 0, so no ticks are sent at all.
                progressForEachEntry = 100 / numberOfItems;
            } else {
                // Only chosen for an empty archive, where the loop below never runs.
                progressForEachEntry = 5;
            }
            
            /*
             * Now, we deal with common file processing (e.g. Full extraction or partial 
             * extraction)
             */
                
            long totalUncompressedSize = 0L;
            Set<String> setOfItems;
            // A null or empty selection means all entries are counted. Otherwise names are matched
            // exactly and case-sensitively against entry names such as "docs/a.txt".
            if (onlySelectedItems != null && !onlySelectedItems.isEmpty()) {
                setOfItems = new HashSet(onlySelectedItems);
            } else {
                setOfItems = Collections.emptySet();
            }
            //we can now read the individual entries within the zip file            
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();         
                
                // Only applied when the selection set is non-empty; the empty set from the else
                // branch lets every entry through.
                if (setOfItems.size() > 0 && ! setOfItems.contains(zipEntry.getName())) {
                    continue;
                }

                totalUncompressedSize += zipEntry.getSize();
                
                // Only counted entries tick, so a selection of 2 entries out of 3 sends 66 of the
                // 99 points.
                tickProgress(progressHandler, progressForEachEntry);

            }
            
            return totalUncompressedSize;
        }
        catch( final Exception e )
        {
            // -1 signals that the size could not be determined
            return -1;
        }
        finally
        {
            if( zipFile != null )
            {
                try
                {
                    zipFile.close();
                }
                catch( final IOException e )
                {
                    // Eat this exception, too.
                }
            }
        }
    }
    
    /**
     * Builds display rows for an archive in a fixed order: header, blank, file size, uncompressed
     * size, readable flag, blank, file count, then one numbered row per entry. Progress runs 10
     * points for the metadata, then 90 points split across entries. A ZipException or IOException
     * becomes a failed result with a message, and the archive is closed in every case.
     */
    @Override
    public ZipFunctionResult getZipFileInfoAndContentInfo(final File file, final ProgressHandler progressHandler, final IntentChange intentChange)
    {
        ZipFile zipFile = null;
        StringBuilder stringBuilderForIntialText = new StringBuilder();
        
        List<ZipFunctionResultItem> itemsList = new ArrayList<ZipFunctionResultItem>();
        /*
         * We first try and read this as a zip file
         */
        try
        {
            zipFile = new ZipFile(file);
            
            setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_reading_file_metadata, "Reading file meta-data") + "...");
            
            // zipFile.getName() is the path the ZipFile was opened with, not just the last name
            // segment.
            stringBuilderForIntialText.append("   " + AbstractQuickZipActivity.getStringSafe(R.string.info_text_information_for,"Information for : ") + " " + zipFile.getName());
            
            itemsList.add(new ZipFunctionResultItem(stringBuilderForIntialText.toString()));
            
            itemsList.add(new ZipFunctionResultItem(""));

            itemsList.add(new ZipFunctionResultItem(AbstractQuickZipActivity.getStringSafe(R.string.info_text_file_size,"File size:") + " " + printSize(file.length())));
            
            // Added as an empty placeholder so its row sits above the readable row; its text is
            // set after the loop, once the total is known.
            ZipFunctionResultItem uncompressedSizeItem = new ZipFunctionResultItem("");
            
            long totalUncompressedSize = 0;
            
            itemsList.add(uncompressedSizeItem);

            itemsList.add(new ZipFunctionResultItem(AbstractQuickZipActivity.getStringSafe(R.string.info_text_readable,"Readable:") + " " + file.canRead()));
            
            //need to read contents of zip file
            Enumeration<? extends ZipEntry> entries;
            int numberOfItems = 0;
            try {
                // If size() throws, the count stays 0. The header then shows 0 and each entry
                // ticks the fallback 5 points.
                numberOfItems = zipFile.size();
            } catch (Exception e) {
                
            }
            
            itemsList.add(new ZipFunctionResultItem(""));
            
            itemsList.add(new ZipFunctionResultItem("   " + AbstractQuickZipActivity.getStringSafe(R.string.info_text_file_count,"File count:") + " " + numberOfItems + " : "));
            
            tickProgress(progressHandler, 10);
            
            setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_collecting_entry_info, "Collecting entry information") + "...");
            
            int progressForEachEntry = 0;
            if (numberOfItems != 0) {
                // For example, 4 entries give 22 points each: 10 + 4 × 22 = 98 at the end.
                progressForEachEntry = 90 / numberOfItems;
            } else {
                progressForEachEntry = 5;
            }
            
            // Starts at 1 because it serves both as the "X of N" counter and as the row number.
            int numberOfFileInfoIterationsDone = 1;
            
            // A fresh enumeration from the same open ZipFile, read from the central directory.
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_collecting_entry_info_for_file_X, "Collecting entry information for file ") + " " + numberOfFileInfoIterationsDone + " " + AbstractQuickZipActivity.getStringSafe(R.string.progress_text_of,"of") + " " + numberOfItems);
                ZipEntry entry = entries.nextElement();
                StringBuilder stringBuilderForEntry = new StringBuilder();
                String filename = entry.getName();
                long realSize = entry.getSize();
                // Sums getSize for directories too; the label says "estimated" because these are
                // header values, not bytes actually read.
                totalUncompressedSize += realSize;
                // A file row reads like "3. docs/a.txt(<size> compressed to <size>)", where both
                // sizes come from printSize. A directory row is only the number and name.
                stringBuilderForEntry.append(numberOfFileInfoIterationsDone).append(". ")
                                         .append(filename)
                                         .append(entry.isDirectory() ? "" : "(" + printSize(realSize) + " " + AbstractQuickZipActivity.getStringSafe(R.string.info_text_compressed_to,"compressed to") + " " + printSize(entry.getCompressedSize()) + ")");
                // The File is built from the entry name alone, so it is a relative path, not
                // placed inside any extraction directory.
                itemsList.add(new ZipFunctionResultItem(new File(filename),stringBuilderForEntry.toString(), true, false, filename));
                
                tickProgress(progressHandler, progressForEachEntry);
                numberOfFileInfoIterationsDone++;
                
            }
            
            // Fills the placeholder added before the loop; the item object stays at the same
            // position in itemsList.
            uncompressedSizeItem.setTextRepresentation(AbstractQuickZipActivity.getStringSafe(R.string.info_text_uncompressed_size_estimate, "Uncompressed Size (estimated):") + " " + printSize(totalUncompressedSize));
            
            // A successful result that carries the rows and the absolute path of the inspected
            // file.
            return new ZipFunctionResult(this, file.getName(), true, true, AbstractQuickZipActivity.getStringSafe(R.string.info_text_information_for_sentence) + " " + file + " " + AbstractQuickZipActivity.getStringSafe(R.string.info_text_retrieved_successfully), 
                                         null, itemsList, file != null ? file.getAbsolutePath() : null);

        }
        catch(ZipException zipException) {

            // ZipException is a subclass of IOException, so it must be caught first to get the
            // "could not be read as zip file" wording.
            StringBuilder stringBuilderForInfo = new StringBuilder();
            
            stringBuilderForInfo.append(AbstractQuickZipActivity.getStringSafe(R.string.selected_file,"Selected file"));

            stringBuilderForInfo.append(" (");
                        
            stringBuilderForInfo.append(file.getName());

            stringBuilderForInfo.append(") ");

            stringBuilderForInfo.append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_read_as_zip_file));
            
            stringBuilderForInfo.append(" ").append(zipException.getMessage());
            
            // A failed result with no rows; the message ends with the exception text.
            return new ZipFunctionResult(stringBuilderForInfo.toString(), false, false, file != null ? file.getAbsolutePath() : null);
        } catch(final IOException ioException) {
            
            // Other I/O failures, such as a missing file or denied access, get the plain "could
            // not be read" wording. Exceptions that are not IOExceptions are not caught here and
            // propagate after the finally block.
            StringBuilder stringBuilderForInfo = new StringBuilder();

            stringBuilderForInfo.append(AbstractQuickZipActivity.getStringSafe(R.string.selected_file,"Selected file"));
            
            stringBuilderForInfo.append(" (");
            
            stringBuilderForInfo.append(file.getName());
            
            stringBuilderForInfo.append(") ");
            
            stringBuilderForInfo.append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_read));
            
            stringBuilderForInfo.append(" ").append(ioException.getMessage());
            
            return new ZipFunctionResult(stringBuilderForInfo.toString(), false, false, file != null ? file.getAbsolutePath() : null);
        } finally {
            // Runs on success and on both failure paths; a failure during close is ignored.
            if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {}
            }
        }

    }
    
    /**
     * Full extraction: no name list, and processAllFiles is true, so every entry is written.
     */
    @Override
    public ZipFunctionResult extract(final File zipToBeExtracted, final File destinationDirectory, final ProgressHandler progressHandler, final IntentChange intentChange, List<String> untouchableFiles)
    {
        return extractSomeItems(zipToBeExtracted, null, destinationDirectory, progressHandler, true, intentChange, untouchableFiles);
    }

    /**
     * Selective extraction. A null or empty fileNames list matches no entry, so nothing is written
     * and the result still reports success.
     */
    @Override
    public ZipFunctionResult extractSomeItems(final File zipToBeExtracted, List<String> fileNames, final File destinationDirectory, final ProgressHandler progressHandler, final IntentChange intentChange, final List<String> untouchableFiles)
    {
        return extractSomeItems(zipToBeExtracted, fileNames, destinationDirectory, progressHandler, false, intentChange, untouchableFiles);
    }
    
    /**
     * Acts only in the three "ALL" conflict modes. It applies conflict handling to every item
     * directly inside the destination, whether or not an entry in the archive will use that name.
     * It is not recursive, and listFiles returns null for a missing or non-directory destination.
     * Directories are skipped by handleFilenameConflict unless filenameConflictHandleFolders is
     * set, and the returned File is ignored here.
     */
    private void handleAllOldFiles(File directory, List<IZipFileUtilActionRecord> actionRecordsForUndoingThisProcess, List untouchableFiles) {
        if (filenameConflictHandling == FilenameConflictHandling.DELETE_ALL_OLD_FILES ||
                filenameConflictHandling == FilenameConflictHandling.MOVE_ALL_OLD_FILES ||
                filenameConflictHandling == FilenameConflictHandling.RENAME_ALL_OLD_FILES) {               
            if (directory != null) {
                File[] files = directory.listFiles();  
                if (files != null) {
                    for (File file : files) {
                        handleFilenameConflict(file, actionRecordsForUndoingThisProcess, untouchableFiles);
                    }
                }
            }
        }
    }  
    /**
     * Extracts all entries of the zip file, or only the named ones when
     * processAllFiles is false.
     */
    private ZipFunctionResult extractSomeItems(final File zipToBeExtracted, final List filenamesOrPathsWithinZipFile, final File destinationDirectory, final ProgressHandler progressHandler, final boolean processAllFiles, final IntentChange intentChange, final List untouchableFiles)
    {
        // Holds the failure result once one is chosen; staying null until after the try block
        // means the run succeeded.
        ZipFunctionResult resultFromThisMethod = null;
        final List<ZipFunctionResultItem> itemsResultList = new ArrayList<ZipFunctionResultItem>();
        StringBuilder stringBuilderForResultText = null;

        // Throws a NullPointerException for a null destination before any try block, so that case
        // is not turned into a result.
        final String destinationDirectoryAsPath = destinationDirectory.getAbsolutePath();
        ZipFile zipFile = null;
        ZipInputStream zipInputStream = null;
        List<String> filesToBeExtracted = null;
        // A working copy of the selected names. Names are struck off as they are written, so the
        // loop can stop as soon as the last one is done, without reading the rest of the stream.
        if (! processAllFiles && filenamesOrPathsWithinZipFile != null) {
            filesToBeExtracted = new ArrayList<String>(filenamesOrPathsWithinZipFile);
        }
        // Filled in chronological order by this method, handleAllOldFiles, writeZipEntryToFile and
        // handleFilenameConflict. Rollback relies on that order, reversing newest first.
        List<IZipFileUtilActionRecord> actionRecordsForUndoingThisProcess = new ArrayList<IZipFileUtilActionRecord>();
        /*
         * Step 1 - We keep a list of the items that have been extracted; its size
         * is used for the progress text.
         */
        final List<File> itemsThatHaveBeenCreated = new ArrayList<File>();
        /*
         * Step 2 - We need to create a list so that we add all items that needs
         * to be deleted. Once an item has been properly created, then we can
         * remove it from this list.
         */
        final Set<File> itemsThatMustBeDeletedBeforeExit = new HashSet<File>();

        // Stays 0 if the count fails; progress then falls back to 5 points per entry.
        int numberOfItems = 0;

        try
        {
            /*
             * Step 3 - We open the zip file to count its entries
             */
            try
            {
                // Opened only to read the entry count; entry data is streamed by a separate
                // ZipInputStream.
                zipFile = new ZipFile(zipToBeExtracted);
                numberOfItems = zipFile.size();
            }
            catch (Exception anyException)
            {
                // The entry count is only used for progress reporting
            }
            finally
            {
                if (zipFile != null) {
                    // An IOException from this close is not caught by the inner catch; it reaches
                    // the outer IOException handler and fails the run.
                    zipFile.close();
                }
            }

            /*
             * This will allow us to read data within the zip file while iterating
             */
            
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipToBeExtracted)));

            /*
             * Step 4 - Now, we deal with progress handling
             */
            int progressForEachEntry = 0;
            
            setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_reading_file_metadata, "Reading file meta-data") + "...");
            
            try {
                // Runs before any entry is read, so in the "ALL" modes the destination is cleared
                // of old items up front. Failures are swallowed so that extraction still goes
                // ahead.
                handleAllOldFiles(destinationDirectory, actionRecordsForUndoingThisProcess, untouchableFiles);
            } catch (Exception conflictHandlingException) {
                
            }
            tickProgress(progressHandler, 10);
           
            setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_collecting_entry_info, "Collecting entry information") + "...");
            
            if (numberOfItems != 0) {
                // For example, 4 entries give 22 points each on top of the 10 already sent.
                progressForEachEntry = 90 / numberOfItems;
            } else {
                progressForEachEntry = 5;
            }
            
            // Counts every entry the stream yields, whether selected or skipped, so the "X of N"
            // text and the absolute progress follow the stream position.
            int numberOfFileInfoIterationsDone = 1;

            /*
             * Step 5 - Now, we deal with common file processing (e.g. Full
             * extraction or partial extraction)
             */
            ZipEntry zipEntry = null;
            
            // getNextEntry moves past whatever is left of the previous entry's data, so skipped
            // entries need no explicit reading.
            while( (zipEntry = zipInputStream.getNextEntry()) != null) {
                
                // An absolute value, not a tick. With 22 points per entry, entry 1 ends at 32,
                // entry 2 at 54, and so on, which resets any drift from per-read ticks.
                int finalProgressForThisStep = (progressForEachEntry * numberOfFileInfoIterationsDone + 10);
                
                // Checked once per entry. Breaking with a failure result leads to the rollback
                // after the try block.
                if (intentChange.isRequestStillNeeded() == false)
                {
                    final String errorMessage = "User cancelled process";
                    resultFromThisMethod = new ZipFunctionResult(errorMessage, false, false, zipToBeExtracted != null ? zipToBeExtracted.getAbsolutePath() : null);
                    break;
                } else {
                    setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_checking_file_X) + " " + numberOfFileInfoIterationsDone + " " + AbstractQuickZipActivity.getStringSafe(R.string.progress_text_of, "of") + " " + numberOfItems);
                    String filename = zipEntry.getName();
                    
                    if (processFile(filename, processAllFiles, filenamesOrPathsWithinZipFile)) {
                        String numberForTheProgressInfo = "";
                        // Shows the stream position when all entries, or as many as the archive
                        // holds, are selected. Otherwise it shows extracted-so-far plus one out of
                        // the selection size: picking 2 of 5 entries shows "1 of 2" and then "2 of
                        // 2".
                        if (processAllFiles || (filenamesOrPathsWithinZipFile != null && filenamesOrPathsWithinZipFile.size() == numberOfItems)) {
                            numberForTheProgressInfo = " " + numberOfFileInfoIterationsDone + " " + AbstractQuickZipActivity.getStringSafe(R.string.progress_text_of, "of") + " " + numberOfItems;
                        } else {
                            if (! (filenamesOrPathsWithinZipFile == null || filenamesOrPathsWithinZipFile.isEmpty())) {
                                numberForTheProgressInfo = " " + (itemsThatHaveBeenCreated.size() + 1) + " " + AbstractQuickZipActivity.getStringSafe(R.string.progress_text_of, "of") + " " + filenamesOrPathsWithinZipFile.size();
                            }
                        }
                        setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_extracting_file_X) + " " + numberForTheProgressInfo + ": " + filename);
                        // Any IOException or UserCancelledException from the write leaves the loop
                        // and becomes a failed result. The returned File may carry a different
                        // name after conflict handling.
                        itemsThatHaveBeenCreated.add(writeZipEntryToFile(zipInputStream, zipEntry, destinationDirectoryAsPath, actionRecordsForUndoingThisProcess, progressForEachEntry, progressHandler, itemsThatMustBeDeletedBeforeExit, intentChange, untouchableFiles));
                        if (filesToBeExtracted != null) {
                            // List.remove(Object) drops only the first matching name, so a name
                            // listed twice needs two matching entries before the list empties.
                            filesToBeExtracted.remove(filename);
                            if (! filesToBeExtracted.isEmpty()) {
                                setProgress(progressHandler, finalProgressForThisStep);
                                numberOfFileInfoIterationsDone++;
                                continue;
                            }
                        } else {
                            setProgress(progressHandler, finalProgressForThisStep);
                            numberOfFileInfoIterationsDone++;
                            continue;
                        }
                        // Reached only in selective mode once every selected name has been
                        // written: progress is completed and the remaining entries are never read.
                        completeProgress(progressHandler);
                        break;
                    } else {
                        // Unselected entries still advance the counter and the absolute progress.
                        setProgress(progressHandler, finalProgressForThisStep);
                        numberOfFileInfoIterationsDone++;
                    }                  
                }
            }

            
        }
        catch(UserCancelledException userCancelledException)
        {
            // Thrown from writeZipEntryToFile when cancellation is noticed between buffer reads,
            // so the current entry's file is partly written.
            final String errorMessage = "User cancelled process";
            resultFromThisMethod = new ZipFunctionResult(errorMessage, false, false, zipToBeExtracted != null ? zipToBeExtracted.getAbsolutePath() : null);            
        }
        catch (final ZipException zipException)
        {
            // Aww snap! This isn't a zip file at all!
            // Report the information to the user
            stringBuilderForResultText = new StringBuilder();
            
            // The message names only the archive's last path segment and ends with the library's
            // exception text.
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.selected_file,"Selected file"));
            
            stringBuilderForResultText.append(" (");
            stringBuilderForResultText.append(zipToBeExtracted.getName());
            stringBuilderForResultText.append(") ");
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_read_as_zip_file));
            stringBuilderForResultText.append(" ").append(zipException.getMessage());
            
            resultFromThisMethod = new ZipFunctionResult(stringBuilderForResultText.toString(), false, false, zipToBeExtracted != null ? zipToBeExtracted.getAbsolutePath() : null);
        }
        catch (final IOException ioException)
        {
            // Aww snap! We can't read this data at all!
            // Report the information to the user
            stringBuilderForResultText = new StringBuilder();
            
            // Covers failures while opening or reading the stream and, since writeZipEntryToFile
            // throws IOException, also failures when writing to the destination and entries
            // rejected for lying outside it.
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.selected_file,"Selected file"));
            
            stringBuilderForResultText.append(" (");
                      
            stringBuilderForResultText.append(zipToBeExtracted.getName());
     
            stringBuilderForResultText.append(") ");
            
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_read));

            stringBuilderForResultText.append(" ").append(ioException.getMessage());
            
            resultFromThisMethod = new ZipFunctionResult(stringBuilderForResultText.toString(), false, false, zipToBeExtracted != null ? zipToBeExtracted.getAbsolutePath() : null);
        }
        finally
        {
            // Closing the ZipInputStream also closes the buffered file stream beneath it.
            if( zipInputStream != null )
            {
                try
                {
                    zipInputStream.close();
                }
                catch( final IOException e )
                {
                    // Eat this exception, too.
                    zipInputStream = null;
                }
            }
        }


        // No failure was recorded, either because the stream ran out or because the last selected
        // entry was written. itemsResultList is never filled, so the result carries no rows.
        if (resultFromThisMethod == null) {
            stringBuilderForResultText = new StringBuilder();
            
            // Selective runs get the "selected items from" prefix before the archive path.
            stringBuilderForResultText.append(processAllFiles ? "" : AbstractQuickZipActivity.getStringSafe(R.string.info_text_selected_items_from) + " ");
            
            stringBuilderForResultText.append(zipToBeExtracted);
            stringBuilderForResultText.append(" ").append(AbstractQuickZipActivity.getStringSafe(R.string.info_text_extracted_successfully));
            resultFromThisMethod = new ZipFunctionResult(this, zipToBeExtracted.getName(), true, true, stringBuilderForResultText.toString(),
                                                    null, itemsResultList, zipToBeExtracted != null ? zipToBeExtracted.getAbsolutePath() : null);
        }

        // Rollback happens only for failed or cancelled runs.
        if (! resultFromThisMethod.isSuccessful) {
            /*
             * Do rollback for archive extraction
             */
            if (deleteExtractedFilesOnCancel) {
                // Only applied when deleteExtractedFilesOnCancel is set. The loop walks a reversed
                // copy, so removing reversed records from the original list is safe, and the
                // records that could not be undone stay in that list.
                if (actionRecordsForUndoingThisProcess != null && ! actionRecordsForUndoingThisProcess.isEmpty()) {
                    List<IZipFileUtilActionRecord> actionRecordsList = new ArrayList<IZipFileUtilActionRecord>(actionRecordsForUndoingThisProcess);
                    Collections.reverse(actionRecordsList);
                    for (IZipFileUtilActionRecord actionRecord : actionRecordsList) {
                        if (actionRecord.reverseAction()) {
                            actionRecordsForUndoingThisProcess.remove(actionRecord);
                        }
                    }
                }
            } 
            // Files whose writing started but did not finish are deleted whatever
            // deleteExtractedFilesOnCancel says, so no truncated entry stays on disk.
            Iterator<File> filesToBeDeleted = itemsThatMustBeDeletedBeforeExit.iterator();
            File file = null;
            while (filesToBeDeleted.hasNext()) {
                file = filesToBeDeleted.next();
                if (file.exists()) {
                    /*
                     * Delete file
                     */
                    ZipFunctionsFactory.deleteFile(file);
                }
            }
        }
        
        // On success this is the full change log; after a rollback it holds only the records whose
        // reversal failed or was not attempted.
        resultFromThisMethod.setActionRecords(actionRecordsForUndoingThisProcess);

        return resultFromThisMethod;
    }
    
    /**
     * True for every entry in full mode. In selective mode it requires an exact, case-sensitive
     * match with the entry name, so selecting a folder name does not pull in the entries under it.
     */
    private boolean processFile(String filename, boolean processAllFiles, List<String> filesOrPaths) {
        return (processAllFiles || (filesOrPaths != null && filesOrPaths.contains(filename)));
    }


    /**
     * Writes the current entry's data from the stream into the destination and returns the File
     * actually used. On cancellation or an I/O error it throws, leaving the partial file
     * registered for deletion by the caller.
     */
    private File writeZipEntryToFile(final ZipInputStream zipInputStream, final ZipEntry zipEntry, final String destinationDirectoryAsPath, final List actionRecordsForUndoingThisProcess, int progressForEachEntry, final ProgressHandler progressHandler, final Set itemsThatMustBeDeletedBeforeExit, IntentChange intentChange, List untouchableFiles) throws IOException, UserCancelledException
    {
        /*
         * Step 1 - First, let's create the file that's supposed to contain the zip
         * file contents.
         */
        File newFile = new File(destinationDirectoryAsPath, zipEntry.getName());     
        /*
         * Entries must not end up outside the destination directory
         */
        String canonicalDestination = new File(destinationDirectoryAsPath).getCanonicalPath();
        String canonicalNewFile = newFile.getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links. For example, destination /sd/out with
        // entry "../x.txt" resolves to /sd/x.txt, which fails the prefix test and is rejected.
        // Adding the separator keeps a sibling such as /sd/outside from matching /sd/out.
        if (!canonicalNewFile.equals(canonicalDestination) && !canonicalNewFile.startsWith(canonicalDestination + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
        }
        /*
         * Here, we handle conflicts
         */
        if (newFile.exists()) {
            // Depending on the mode, the old file may have been deleted, moved or renamed so that
            // this path is free, or a fresh "_NEW" path comes back instead.
            newFile = handleFilenameConflict(newFile, actionRecordsForUndoingThisProcess, untouchableFiles);
        }
        
        /*
         * If it's a directory, we only need to create it.
         */
        if (zipEntry.isDirectory())
        {
            // If its a directory, there's nothing more to be done.
            if( !newFile.exists() && newFile.mkdirs() ) {
                /*
                 * We have to record the fact that a directory has been created
                 */
                actionRecordsForUndoingThisProcess.add(new FileCreated(newFile));
                // A directory is only recorded when this call created it, so rollback never
                // removes a folder that was already there.
                tickProgress(progressHandler, progressForEachEntry);
                return newFile;
            }
            // Covers a directory that already existed; nothing is written into it.
            if (newFile.isDirectory()) {
                tickProgress(progressHandler, progressForEachEntry);
                return newFile;
            }
        } else {
            /*
             *  Create missing parent directories. The topmost one created gets the undo record;
             *  deleting it also deletes those below it.
             */
            File topmostMissingDirectory = null;
            // Walks up until it reaches an existing ancestor. With dest/a present and entry
            // a/b/c/f.txt, it visits a/b/c and then a/b, so a/b is the topmost missing directory
            // and the one recorded.
            for (File directory = newFile.getParentFile(); ! directory.exists(); directory = directory.getParentFile()) {
                topmostMissingDirectory = directory;
            }
            // mkdirs creates the whole missing chain in one call, and only the topmost directory
            // gets a record.
            if (topmostMissingDirectory != null && newFile.getParentFile().mkdirs()) {
                actionRecordsForUndoingThisProcess.add(new FileCreated(topmostMissingDirectory));
            }
            /*
             * We have to create an empty file so we can set up an output stream that
             * we can later use to write the incoming content.
             */
            if (! newFile.exists()) {
                // The boolean result is ignored; FileOutputStream below creates the file anyway if
                // this did not.
                newFile.createNewFile();
            }

            /*
             * We have to record the file that was Created.
             */
            actionRecordsForUndoingThisProcess.add(new FileCreated(newFile));
            
            /*
             * Make sure to register the file to be deleted before exiting
             * (until it's been properly handled, first).
             */
            itemsThatMustBeDeletedBeforeExit.add(newFile);
        }

        //we have a file to write to, so let's do so
        final OutputStream outputStream = new FileOutputStream(newFile);

        // An 8 KiB read buffer; the progress maths below compares the entry size against its
        // length.
        final byte[] b = new byte[8192];

        int len;
        
        /*
         * We need a way to keep track of how much has been done. We have to factor
         * in the size of each read
         */
        
        int progressAdditionForEachRead = 0;
        
        // Only used when the size is known and larger than the buffer. For example, a 81920-byte
        // entry with 22 points gives 8192 / 81920 × 22 = 2.2, truncated to 2 points per read.
        if (zipEntry.getSize() > 0 && (b.length < zipEntry.getSize())) {
            // Casting truncates, so small shares fall to 0 (8192 bytes of a 1,000,000-byte entry
            // at 22 points is 0.18). Such entries use the threshold path instead.
            progressAdditionForEachRead = (int) (((float) b.length) / zipEntry.getSize() * progressForEachEntry);
        }
        
        // For example, 22 points give ticks of 4.
        int oneFifthOfProgressForEntry = progressForEachEntry / 5;
        // An unknown size of -1 divides to 0, which disables the threshold ticks through the > 0
        // guard below.
        long oneFifthOfEntrySize = zipEntry.getSize() / 4;
        long accumulatedUnprocessedEntrySize = 0;

        try {
            // read returns -1 at the end of the current entry, not at the end of the archive.
            while ((len = zipInputStream.read(b)) != -1) {
                // Checked after every read. The output is closed early, and the thrown exception
                // skips the removal from itemsThatMustBeDeletedBeforeExit, so the caller deletes
                // the partial file.
                if (! intentChange.isRequestStillNeeded()) {
                    if (outputStream != null) {
                        try {
                            outputStream.close(); 
                        } catch (IOException ex) {
                        
                        }
                    }
                    throw new UserCancelledException(AbstractQuickZipActivity.getStringSafe(R.string.text_error_file_unzip_operation_cancelled));
                } else {
                
                    // Writes only len bytes, because the last read usually fills just part of the
                    // buffer.
                    outputStream.write(b, 0, len);
                
                
                    if (progressAdditionForEachRead > 0) {
                        // Per-read ticks only accumulate; setProgress in the caller later sets the
                        // absolute position for the entry.
                        tickProgress(progressHandler, progressAdditionForEachRead);
                    } else {
                        /*
                         * We use size of entry as a way to determine when to show progress
                         */
                        if (oneFifthOfEntrySize > 0 && accumulatedUnprocessedEntrySize >= oneFifthOfEntrySize) {
                            // Subtracting instead of resetting carries any surplus bytes over
                            // toward the next threshold.
                            accumulatedUnprocessedEntrySize -= oneFifthOfEntrySize;
                            tickProgress(progressHandler, oneFifthOfProgressForEntry);
                        }
                        // Added after the check, so a tick fires on the read after the threshold
                        // has been passed.
                        accumulatedUnprocessedEntrySize += len;
                    }

                }
            }
        } finally {
            /*
             * Now, we close the reference to the file on disk, also when a read or write failed.
             */
            outputStream.close();
        }
        
        /*
         * Finally, we remove the file (that has already been extracted) from the
         * list of files that must be deleted.
         */
        itemsThatMustBeDeletedBeforeExit.remove(newFile);
        
        // Reached only after the whole entry was written and the stream closed.
        return newFile;
    }
    
    /**
     * Copies one file from disk into zos as an entry named relativePath, which fixes the path
     * stored inside the archive. It ticks progress as in extraction and throws
     * UserCancelledException if a cancel is seen between reads. zos is left open so the caller can
     * add more entries; the input file is always closed.
     */
    public static void addToZipFile(final String relativePath, final String fullPath, final
            ZipOutputStream zos, int progressForEachEntry, final ProgressHandler progressHandler, IntentChange intentChange) throws UserCancelledException,FileNotFoundException, IOException {
 
        final File file = new File(fullPath);
        final FileInputStream fis = new FileInputStream(file);
 
        try {
            final ZipEntry zipEntry = new ZipEntry(relativePath);
            // putNextEntry closes any entry still open on zos before starting this one.
            zos.putNextEntry(zipEntry);
 
            // A 1 KiB read buffer; the progress share below is computed against it.
            final byte[] bytes = new byte[1024];
 
            int length;
        
        
            /*
             * We need a way to keep track of how much has been done. We have to factor
             * in the size of each read
             */
        
            float fileSize = file.length();
        
            float sizePerIteration = bytes.length;
        
            int progressAdditionForEachRead = 0;
        
            if (file.length() > 0 && (bytes.length < file.length())) {
                // For example, a 10240-byte file with 22 points gives 1024 / 10240 × 22 = 2.2,
                // truncated to 2 points per read.
                progressAdditionForEachRead = (int) ((sizePerIteration / fileSize) * progressForEachEntry);
            }
        
            int oneFifthOfProgressForEntry = progressForEachEntry / 5;
            // Files shorter than 4 bytes give 0 here, and with no > 0 guard below every read then
            // ticks the one-fifth amount.
            long oneFifthOfEntrySize = file.length() / 4;
            long accumulatedUnprocessedEntrySize = 0;


            // FileInputStream.read returns -1 at the end of the file, which ends the loop.
            while ((length = fis.read(bytes)) >= 0) {

                // The entry is closed before throwing so the stream is left between entries; the
                // caller's close then runs and its rollback deletes the archive.
                if (! intentChange.isRequestStillNeeded()) {
                    if (zos != null) {
                        try {
                            zos.closeEntry();
                        } catch (IOException ex) {

                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {

                        }
                    }
                    throw new UserCancelledException(AbstractQuickZipActivity.getStringSafe(R.string.text_error_file_zip_operation_cancelled));
                } else {
                    // Writes only the bytes actually read, through zos, which compresses them into
                    // the current entry.
                    zos.write(bytes, 0, length);
                    if (progressAdditionForEachRead > 0) {
                        tickProgress(progressHandler, progressAdditionForEachRead);
                    } else {
                        /*
                         * We use size of entry as a way to determine when to show progress
                         */
                        if (accumulatedUnprocessedEntrySize >= oneFifthOfEntrySize) {
                            accumulatedUnprocessedEntrySize -= oneFifthOfEntrySize;
                            tickProgress(progressHandler, oneFifthOfProgressForEntry);
                        }
                        accumulatedUnprocessedEntrySize += length;
                    }
                }

            }

            // Finishes the entry's compressed data; only reached when no cancel happened.
            zos.closeEntry();
        } finally {
            // Closed also when putNextEntry, a read or a write failed.
            fis.close();
        }
    }
    
    /**
     * Returns the File the caller should write to. Depending on filenameConflictHandling, the
     * existing item is deleted, moved into a sibling OLD_FILES folder, or renamed with "_OLD", or
     * the new item is given a "_NEW" name. Any other mode returns the same path, which the caller
     * then writes over. Each change that succeeds is logged for rollback.
     */
    private File handleFilenameConflict(File newFile, List<IZipFileUtilActionRecord> actionRecordsForUndoingThisProcess, List untouchableFiles) {
        // A folder named OLD_FILES is never handled, so the move target is not moved into itself
        // or renamed.
        if (newFile.isDirectory() && newFile.getName().equals("OLD_FILES")) {
            return newFile;
        } else {
            // Without filenameConflictHandleFolders, existing directories are left as they are and
            // reused.
            if (! filenameConflictHandleFolders && newFile.isDirectory()) {
                return newFile;
            }
        }
        /*
         * Now, let's handle this conflict
         */
        if (untouchableFiles != null && untouchableFiles.contains(newFile.getAbsolutePath())) {
            /*
             * This file cannot be deleted, moved or renamed. The new file gets a different name instead.
             */
            String newFilename = updateFilename(newFile.getName(),"_NEW");
            // Untouchable paths are matched by absolute path and take priority over every mode.
            // For example, report.txt becomes report_NEW.txt, or report_NEW(1).txt if that name is
            // taken.
            File file = new File(newFile.getParentFile(), newFilename);
            file = appendNumberToFilenameWhileConflictExists(file);
            newFile = file;
        } else if (filenameConflictHandling == FilenameConflictHandling.DELETE_OLD_FILE || filenameConflictHandling == FilenameConflictHandling.DELETE_ALL_OLD_FILES) {
            /*
             * Delete the old file.
             */
            if (ZipFunctionsFactory.deleteFile(newFile)) {
                // Logged only when deletion succeeds, so rollback restores just what was actually
                // removed.
                actionRecordsForUndoingThisProcess.add(new FileDeleted(newFile));
            }
        } else if (filenameConflictHandling == FilenameConflictHandling.MOVE_OLD_FILE || filenameConflictHandling == FilenameConflictHandling.MOVE_ALL_OLD_FILES) {
            /*
             * We move old file to a new location
             */
            File oldDirectory = new File(newFile.getParentFile(), "OLD_FILES");
            // One OLD_FILES folder per parent directory, logged only when this call created it.
            if (!oldDirectory.exists() && oldDirectory.mkdirs()) {
                actionRecordsForUndoingThisProcess.add(new FileCreated(oldDirectory));
            }
            if (oldDirectory.exists()) {
                File file = new File(oldDirectory, newFile.getName());
                // For example, a second moved report.txt becomes OLD_FILES/report(1).txt.
                file = appendNumberToFilenameWhileConflictExists(file);
                // renameTo returns false instead of throwing; on failure the old file stays in
                // place without a record.
                if (newFile.renameTo(file)) {
                    actionRecordsForUndoingThisProcess.add(new FileRenamed(newFile, file));
                }
            }
        } else if (filenameConflictHandling == FilenameConflictHandling.RENAME_OLD_FILE || filenameConflictHandling == FilenameConflictHandling.RENAME_ALL_OLD_FILES) {
            /*
             * We rename the old file by appending an "_OLD" so the name does not clash anymore.
             */
            String newFilename = updateFilename(newFile.getName(),"_OLD");
            File file = new File(newFile.getParentFile(), newFilename);
            // For example, report.txt becomes report_OLD.txt, or report_OLD(1).txt when that name
            // is taken.
            file = appendNumberToFilenameWhileConflictExists(file);
            if (newFile.renameTo(file)) {
                actionRecordsForUndoingThisProcess.add(new FileRenamed(newFile, file));
            }
        } else if (filenameConflictHandling == FilenameConflictHandling.RENAME_NEW_FILE) {
            /*
             * We rename the new file by appending an "_NEW" so the name does not clash anymore.
             */
            String newFilename = updateFilename(newFile.getName(),"_NEW");
            File file = new File(newFile.getParentFile(), newFilename);
            file = appendNumberToFilenameWhileConflictExists(file);
            // The existing file is untouched and nothing is logged; only the target path changes.
            newFile = file;
        }
        return newFile;
    }
    
    /**
     * Tries suffixes starting at 1, each time on the original name, so the candidates go
     * report(1).txt, report(2).txt rather than stacking numbers. The first name that does not
     * exist is returned.
     */
    private File appendNumberToFilenameWhileConflictExists(File file) {
        File fileWithNewName = file;
        int repetition = 1;
        String filename = file.getName();
        while (fileWithNewName.exists()) {
            String newFilename = updateFilename(filename,"(" + repetition + ")");
            fileWithNewName = new File(file.getParentFile(), newFilename);
            repetition++;
        }
        return fileWithNewName;
    }
    
    /**
     * Inserts text before the last extension: "a.tar.gz" with "_OLD" gives "a.tar_OLD.gz", and
     * "README" gives "README_OLD". A null or empty name returns the inserted text alone, and a
     * null text leaves a non-empty name unchanged.
     */
    protected String updateFilename(String fileName, String textToBeInserted) {
        if (fileName == null || fileName.length() == 0) {
            fileName = textToBeInserted; 
        } else if (textToBeInserted != null) {
            if (fileName.indexOf('.') >= 0) {
                // split takes a regex, so the dot must be escaped.
                String[] splitFilename = fileName.split("\\.");
                StringBuilder arrangedFilename = new StringBuilder();
                // Rejoins every part except the last with dots, putting the extension aside.
                for (int index = 0; index <= splitFilename.length - 2; index++) {
                    arrangedFilename.append(splitFilename[index]);
                    if ((index) < (splitFilename.length - 2)) {
                        arrangedFilename.append(".");
                    }
                }
                arrangedFilename.append(textToBeInserted);
                arrangedFilename.append(".");
                if (splitFilename.length > 0) {
                    arrangedFilename.append(splitFilename[splitFilename.length - 1]);
                }
                fileName = arrangedFilename.toString();
            } else {
                fileName = fileName + textToBeInserted;
            }
        }
        return fileName;
    }

    /**
     * Writes every regular file in the map into a new zip, using each map key as the entry name.
     * Entries are added in the map's iteration order, and values that are not regular files are
     * skipped but still counted. Any failure, including a cancel, undoes the logged changes,
     * whatever deleteExtractedFilesOnCancel says.
     */
    @Override
    public ZipFunctionResult compress(Map<String, File> individualFilesToCompress, File zipFileToCreate, ProgressHandler progressHandler, IntentChange intentChange, List<String> untouchableFiles)
    {
        List<IZipFileUtilActionRecord> actionRecordsForUndoingThisProcess = new ArrayList<IZipFileUtilActionRecord>();
        
        if (zipFileToCreate.exists()) {
            // Runs before the output is opened, so a rename, move or delete of an old archive is
            // logged first and reversed last.
            zipFileToCreate = handleFilenameConflict(zipFileToCreate, actionRecordsForUndoingThisProcess,untouchableFiles);
        }
        
        ZipFunctionResult resultFromThisMethod = null;
        final List<ZipFunctionResultItem> itemsResultList = new ArrayList<ZipFunctionResultItem>();
        StringBuilder stringBuilderForResultText = null;

        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        int numberOfItems = 0;

        try
        {
            // create streams to write compressed data to output file
            fileOutputStream = new FileOutputStream(zipFileToCreate);
            // Logged right after opening, so rollback deletes a partial archive; the record is
            // added even when the file existed and was opened for overwriting.
            actionRecordsForUndoingThisProcess.add(new FileCreated(zipFileToCreate));
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            
            /*
             * Now, we deal with progress handling
             */
            setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_preparing_zip_file_items) + "...");
            
            tickProgress(progressHandler, 10);

            int numberOfItemsProcessed = 1;
            int progressForEachEntry = 0;
            numberOfItems = individualFilesToCompress.size();
            if (numberOfItems != 0) {
                // For example, 3 files give 30 points each, so 10 + 90 = 100 at the end.
                progressForEachEntry = 90 / numberOfItems;
            } else {
                progressForEachEntry = 5;
            }

            Iterator<Map.Entry<String, File>> iterator = individualFilesToCompress.entrySet().iterator();
            
            while (iterator.hasNext()) {
                
                // An absolute value, not a tick. With 30 points per file, file 1 ends at 40, file
                // 2 at 70, and file 3 at 100.
                int finalProgressForThisStep = (progressForEachEntry * numberOfItemsProcessed + 10);
                
                Map.Entry<String, File> filePathAndFileEntry = iterator.next();
                // Checked before each file; addToZipFile also checks between reads.
                if (intentChange.isRequestStillNeeded() == false)
                {
                    final String errorMessage = AbstractQuickZipActivity.getStringSafe(R.string.text_error_user_cancelled_process);
                    resultFromThisMethod = new ZipFunctionResult(errorMessage, false, false, zipFileToCreate != null ? zipFileToCreate.getAbsolutePath() : null);
                    // Breaking with a result set leads to the rollback below.
                    break;
                } 
                else {
                    setProgressText(progressHandler, AbstractQuickZipActivity.getStringSafe(R.string.progress_text_compressing_file_X) + " " + numberOfItemsProcessed + " " + AbstractQuickZipActivity.getStringSafe(R.string.progress_text_of, "of") + " " + numberOfItems + ": " + filePathAndFileEntry.getValue().getAbsolutePath());
                    
                    // Directories and missing paths add no entry, though they still advance the
                    // counter and progress.
                    if (filePathAndFileEntry.getValue().isFile()) {
                        addToZipFile(filePathAndFileEntry.getKey(), filePathAndFileEntry.getValue().getAbsolutePath(), zipOutputStream, progressForEachEntry, progressHandler, intentChange);
                    }
                    
                    setProgress(progressHandler, finalProgressForThisStep);
                    
                    numberOfItemsProcessed++;
                }
            }
        }
        catch(UserCancelledException userCancelledException)
        {
            final String errorMessage = AbstractQuickZipActivity.getStringSafe(R.string.text_error_user_cancelled_process);
            resultFromThisMethod = new ZipFunctionResult(errorMessage, false, false, zipFileToCreate != null ? zipFileToCreate.getAbsolutePath() : null);            
        }
        catch (final ZipException zipException)
        {
            // The zip file could not be written
            // Report the information to the user
            stringBuilderForResultText = new StringBuilder();
            // Uses the full path of the archive, unlike the extraction messages, which use only
            // its name.
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.zip_file)).append(" ").append(zipFileToCreate).append(" ").append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_created)).append(" ").append(zipException.getMessage());
            resultFromThisMethod = new ZipFunctionResult(stringBuilderForResultText.toString(), false, false, zipFileToCreate != null ? zipFileToCreate.getAbsolutePath() : null);
        }
        catch (final IOException ioException)
        {
            // Aww snap! We can't read or write this data!
            // Report the information to the user
            stringBuilderForResultText = new StringBuilder();
            stringBuilderForResultText.append(AbstractQuickZipActivity.getStringSafe(R.string.file)).append(" ").append(zipFileToCreate).append(" ").append(AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_created)).append(" ").append(ioException.getMessage());
            resultFromThisMethod = new ZipFunctionResult(stringBuilderForResultText.toString(), false, false, zipFileToCreate != null ? zipFileToCreate.getAbsolutePath() : null);
        }
        finally
        {
            if (zipOutputStream != null) {
                try {
                    // Closing writes the zip's central directory and also closes the
                    // FileOutputStream beneath it.
                    zipOutputStream.close();
                } catch (IOException e) {
                    // Without its central directory the zip is unusable, so the run fails.
                    if (resultFromThisMethod == null) {
                        // Only set when no earlier failure exists, so the first error message is
                        // kept.
                        resultFromThisMethod = new ZipFunctionResult(AbstractQuickZipActivity.getStringSafe(R.string.file) + " " + zipFileToCreate + " " + AbstractQuickZipActivity.getStringSafe(R.string.text_error_suffix_could_not_be_created) + " " + e.getMessage(), false, false, zipFileToCreate.getAbsolutePath());
                    }
                }
            }
        }
        
        if (resultFromThisMethod == null) {
            stringBuilderForResultText = new StringBuilder();
            
            // "files" is used only when the map holds more than one item, and it counts map items,
            // not entries written.
            stringBuilderForResultText.append(individualFilesToCompress != null && individualFilesToCompress.size() > 1 ? AbstractQuickZipActivity.getStringSafe(R.string.files) : AbstractQuickZipActivity.getStringSafe(R.string.file));
            stringBuilderForResultText.append(" ").append(AbstractQuickZipActivity.getStringSafe(R.string.suffix_compressed_concat)).append(" ").append(zipFileToCreate).append(" ").append(AbstractQuickZipActivity.getStringSafe(R.string.created));
            
            resultFromThisMethod = new ZipFunctionResult(this, zipFileToCreate.getName(), true, true, stringBuilderForResultText.toString(),
                                                    null, itemsResultList, zipFileToCreate != null ? zipFileToCreate.getAbsolutePath() : null);
        }
        
        // Unlike extraction, this rollback is not gated by a setting: the created archive and any
        // conflict changes are always undone on failure.
        if (! resultFromThisMethod.isSuccessful) {
            /*
             * Do rollback for archive creation
             */
            if (actionRecordsForUndoingThisProcess != null && ! actionRecordsForUndoingThisProcess.isEmpty()) {
                List<IZipFileUtilActionRecord> actionRecordsList = new ArrayList<IZipFileUtilActionRecord>(actionRecordsForUndoingThisProcess);
                Collections.reverse(actionRecordsList);
                for (IZipFileUtilActionRecord actionRecord : actionRecordsList) {
                    if (actionRecord.reverseAction()) {
                        actionRecordsForUndoingThisProcess.remove(actionRecord);
                    }
                }
            }
        }
        
        // On success this is the full change log; on failure it holds only the records whose
        // reversal failed.
        resultFromThisMethod.setActionRecords(actionRecordsForUndoingThisProcess);

        return resultFromThisMethod;
    }




}
