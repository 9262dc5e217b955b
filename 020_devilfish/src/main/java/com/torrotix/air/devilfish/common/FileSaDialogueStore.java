package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * For a simple persistent store for dialogues, use this store,
 * which saves to a series of files in a single directory.
 */
public class FileSaDialogueStore
extends BaseSaDialogueStore {
    /**
     * Logger
     */
    private static final Logger log =
            Logger.getLogger(FileSaDialogueStore.class);

    
    /**
     * System property to keep dialogue files that could not be read.
     */
    private static final String KEEP_UNREADABLE_FILES_KEY =
        "com.torrotix.air.devilfish.common.FileSaDialogueStore.keepUnreadableFiles";
    
    
    /**
     * The default value for the keep unreadable file flag.
     */
    private static final String KEEP_UNREADABLE_FILES_DEFAULT = "false";
    

    /****    Fields    ****/
    
    /**
     * The backing persistent directory for the store.
     */
    private final File dir;
    
    
    /**
     * Keep unreadable files.
     */
    private final boolean keepUnreadableFiles;

    

    /****    Methods    ****/
    
    /**
     * Create the file store in a specified directory.
     * @param dir The directory to use as a backing store for dialogues.
     */
    public FileSaDialogueStore(File dir) {
        // The directory need not exist yet; getDialogueFile and getTempFile create it on demand.
        if (dir == null) {
            throw new IllegalArgumentException("FileDialogueStore directory required.");
        }
        this.dir = dir;
        // Read once per store. Boolean.parseBoolean is true only for "true", ignoring case; any
        // other value keeps the default.
        String keepUnreadableFilesString =
            System.getProperty(KEEP_UNREADABLE_FILES_KEY, KEEP_UNREADABLE_FILES_DEFAULT);
        this.keepUnreadableFiles = Boolean.parseBoolean(keepUnreadableFilesString);
    }


    
    /**
     * @see SaDialogueStore#storeDialogue(SaDialogue)
     */
    @Override
    public void storeDialogue(SaDialogue dialogue)
    throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Storing dialogue: " + dialogue.getDialogueId());
        }
        
        // trace the save so that a save point event
        // can be created
        DevilfishPerfTracer tracer = 
            DevilfishPerfTracerLookup.get();
        tracer.willSaveDialogue(dialogue.getDialogueId());
        
        File dest = getDialogueFile(dialogue.getDialogueId());
        // The temp name is unique per save, so concurrent saves of the same dialogue do not write
        // into one file.
        File tmp = getTempFile();
        try {
            ObjectOutputStream out = new ObjectOutputStream(IO.openOutput(tmp));
            try {
                out.writeObject(dialogue);
            }
            finally {
                out.close();
            }
            // The destination is only moved into place after the whole object was written and the
            // stream closed without error.
            IO.move(tmp, dest);
        }
        catch (IOException e) {
            // Both files are removed, so a failed save leaves no stored copy for this id, not even
            // an earlier one. willSave is then not followed by didSave.
            tmp.delete();
            dest.delete();
            throw e;
        }
        
        // tell the tracer that the save operation
        // is complete
        tracer.didSaveDialogue(dialogue.getDialogueId());
        
        // Set only after a successful save.
        dialogue.setDialogueStore(this);
    }
    

    /**
     * @see SaDialogueStore#removeDialogue(UUID)
     */
    @Override
    public void removeDialogue(UUID dialogueId)
    throws IOException {
        
        DevilfishPerfTracer tracer = 
            DevilfishPerfTracerLookup.get();
        tracer.willDeleteDialogue(dialogueId);

        File file = getDialogueFile(dialogueId);
        if (log.isTraceEnabled()) {
            log.trace("Deleting dialogue: " + dialogueId);
            log.trace("Found file: " + file.getAbsolutePath() + ". Exists? " + file.exists());
        }
        // The result is only logged, so removing an id that has no file is not an error.
        boolean deleteResult = file.delete();
        if (log.isTraceEnabled()) {
            log.trace("Deleted: " + deleteResult);
        }
        tracer.didDeleteDialogue(dialogueId);
    }
    

    /**
     * @see SaDialogueStore#getDialogue(UUID)
     */
    @Override
    public SaDialogue getDialogue(UUID dialogueId)
    throws IOException {
        
        DevilfishPerfTracer tracer = 
            DevilfishPerfTracerLookup.get();
        tracer.willLoadDialogue(dialogueId);

        // Stays null when no file exists, so an unknown id returns null rather than throwing.
        SaDialogue result = null;
        File file = getDialogueFile(dialogueId);
        try {
            ObjectInputStream in = new ObjectInputStream(IO.openInput(file));
            try {
                // A ClassCastException or deserialization failure lands in the catch-all below.
                // The file is then removed unless keepUnreadableFiles is set.
                result = (SaDialogue) in.readObject();
                result.setDialogueStore(this);
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException fnfe) {
            // fallthrough
            if (file.exists()) {
                // A file that exists but cannot be opened is reported without being treated as
                // unreadable, so it is not deleted.
                throw fnfe;
            }
        }
        catch (Exception e) {
            // catch odd exceptions
            removeUnreadableFile(file);
            // throw what we catch only if an IOException
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
        
        // tell the tracer that the load operation
        // has completed
        tracer.didLoadDialogue(dialogueId);
            
        // didLoad is traced for both a found and a missing file, but not when an exception was
        // thrown.
        return result;
    }
    
    
    /**
     * Get the file where we are saving the dialogue.
     */
    protected File getDialogueFile(UUID dialogueId) {
        // This null check also covers store, remove and get, since all three go through here.
        if (dialogueId == null) {
            throw new IllegalArgumentException(
                    "Unable to store a dialogue without a id.");
        }
        // Called on every lookup, so a directory removed at runtime is recreated. The result is
        // ignored.
        dir.mkdirs();
        return new File(dir, "dlg-" + dialogueId);
    }


    /**
     * Get a temp file for saving a dialogue before move.
     */
    private File getTempFile()
    {dir.mkdirs();
        // The "tmp-dlg-" prefix keeps temp files apart from "dlg-" dialogue files.
        return new File(dir, "tmp-dlg-" + UUID.randomUUID());
    }
    

    /**
     * Remove a file we could not read.
     * @param file the file.
     */
    private void removeUnreadableFile(File file) {
        // Runs for any non-FileNotFoundException failure on read, including plain IOExceptions.
        if (!keepUnreadableFiles) {
            file.delete();
            if (!file.exists()) {
                log.warn("Removed unreadable dialogue file: " + file.getAbsolutePath());
            }
            else {
                log.warn("Unnable to remove unreadable dialogue file: " + file.getAbsolutePath());
            }
        }
    }
}
