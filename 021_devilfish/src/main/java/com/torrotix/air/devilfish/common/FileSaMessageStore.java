package com.torrotix.air.devilfish.common;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps each message as a serialized file "msg-&lt;id&gt;" in one directory.
 */
public class FileSaMessageStore implements SaMessageStore {
    private static final Logger log = Logger.getLogger(FileSaMessageStore.class);

    private final File dir;

    public FileSaMessageStore(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("FileSaMessageStore directory required.");
        }
        this.dir = dir;
    }

    @Override
    public void storeMessage(SaRawMsg message) throws IOException {
        IO.mkdirs(dir);
        // written to a temp file first, so a half-written file is never restored
        File tmp = new File(dir, "tmp-msg-" + message.getId());
        ObjectOutputStream out = new ObjectOutputStream(IO.openOutput(tmp));
        try {
            out.writeObject(message);
        }
        finally {
            out.close();
        }
        IO.move(tmp, getFile(message));
    }

    @Override
    public void deleteMessage(SaRawMsg message) throws IOException {
        File file = getFile(message);
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete stored message " + file.getAbsolutePath());
        }
    }

    /**
     * Unreadable files are removed.
     */
    @Override
    public List<SaRawMsg> restoreAllMessages() throws IOException {
        List<SaRawMsg> result = new ArrayList<SaRawMsg>();
        for (File file : IO.listFiles(dir)) {
            if (!file.getName().startsWith("msg-")) {
                continue;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(IO.openInput(file));
                try {
                    result.add((SaRawMsg) in.readObject());
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                log.warn("Removing unreadable message file: " + file.getAbsolutePath(), e);
                file.delete();
            }
        }
        return result;
    }

    private File getFile(SaRawMsg message) {
        return new File(dir, "msg-" + message.getId());
    }
}
