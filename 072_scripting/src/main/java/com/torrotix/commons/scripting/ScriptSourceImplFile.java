/*
 * Supplies a script's text from a file given either as a path or as a File, reading it on first
 * request and caching it in content. getScriptPath and getScriptFile each fall back to the other
 * form, so either constructor works. Serialization writes path and content but not the transient
 * File, so writeObject loads the text first. A deserialized copy then returns the cached text
 * without touching the file.
 */
package com.torrotix.commons.scripting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;

public class ScriptSourceImplFile implements ScriptSource {
    
    private static final long serialVersionUID = 198848292569018105L;
    
    private String path;
    
    /**
     * Null until the first successful load; after that the file is never reread, so later edits to
     * it are not seen.
     */
    private String content;

    /**
     * File holding the embedded script. Declared transient, so it is not serialized.
     */
    private transient File scriptFile;
    
    public ScriptSourceImplFile(String path) {
        super();
        
        this.path = path;
        this.content = null;
        this.scriptFile = null;
    }
    
    public ScriptSourceImplFile(File scriptFile) {
        super();
        
        this.path = null;
        this.content = null;
        this.scriptFile = scriptFile;
    }
    
    public String getScriptPath() {
        String result = this.path;
        
        // Built from a File, path is null and the File's absolute path is returned; if both are
        // null the result is null.
        if ((result == null) && (this.scriptFile != null)) {
            result = this.scriptFile.getAbsolutePath();
        }
        return result;
    }
    
    public File getScriptFile() {
        File result = this.scriptFile;
        
        // A new File is made on each call when only the path is known; it is not stored in
        // scriptFile.
        if ((this.scriptFile == null) && (this.path != null)) {
            result = new File(this.path);
        }
        return result;
    }
    
    /**
     * @return 
     *      Script content.
     * @throws ScriptException
     */
    public String getScriptContent() throws ScriptException {
        if (this.content == null) {
            try {
                loadScriptContent();
            }
            catch (IOException e) {
                throw new ScriptException(e);
            }
        }
        return this.content;
    }
    
    /**
     * Utility method used by getScriptContent().
     */
    protected void loadScriptContent() throws IOException {
        StringBuffer result = new StringBuffer();
        Reader in = null;
        File file = getScriptFile();
        
        try {
            char[] buf = new char[256];
            in = new FileReader(file);
            
            // read returns -1 at end of file, ending the loop; only the characters actually read
            // are appended, so a 600-character file arrives as 256, 256 and 88.
            for (int read = 0; ((read = in.read(buf)) > 0);) {
                result.append(buf, 0, read);
            }
        }
        catch (FileNotFoundException e) {
            // A missing file surfaces as IllegalArgumentException, which getScriptContent does not
            // wrap in ScriptException.
            throw new IllegalArgumentException("script file not found [" + file + "]");
        }
        finally {
            // in is still null if the FileReader constructor threw, leaving nothing to close.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
        // Reached only after a complete read; on an exception content stays null and the next
        // request tries again.
        this.content = result.toString();
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // load the content before serializing, since the transient script file is not written
        if (this.content == null) {
            // Without this, an object built from a File would be deserialized with neither path
            // nor content; an IOException here aborts serialization.
            loadScriptContent();
        }
        out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores path and content only; scriptFile stays null, so getScriptFile falls back to
        // path.
        in.defaultReadObject();
    }
}
