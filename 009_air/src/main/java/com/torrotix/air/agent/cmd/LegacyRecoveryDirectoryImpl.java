/*
 * Reads each file in the folder as a Java-serialized object. It maps the command UUID, parsed from
 * the dialogue id, to a RecoveryFile holding a copy of the output properties. The caller deletes
 * the file through recoveryComplete once the step is reported. A file that fails to open,
 * deserialize, cast or parse is logged and skipped, so one bad file does not stop the others.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The recovery folder of the prior (message queue) agent: one serialized PluginRecoveryObject a
 * file, naming the command by its dialogue id. A file is deleted once its step is recovered.
 */
public class LegacyRecoveryDirectoryImpl implements LegacyRecoveryDirectory {
    private static final Logger log = Logger.getLogger(LegacyRecoveryDirectoryImpl.class);

    private final File directory;

    public LegacyRecoveryDirectoryImpl(File directory) {
        this.directory = Objects.requireNonNull(directory);
    }

    @Override
    public void createDiskDirectory() throws IOException {
        IO.mkdirs(directory);
    }

    @Override
    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects() {
        Map<UUID, LegacyRecoveryObject> result = new HashMap<UUID, LegacyRecoveryObject>();
        for (File file : IO.listFiles(directory)) {
            try (InputStream raw = IO.openInput(file); ObjectInputStream in = new ObjectInputStream(raw)) {
                // A file holding any other serialized type throws ClassCastException here, which
                // the catch below turns into a skip.
                PluginRecoveryObject pro = (PluginRecoveryObject) in.readObject();
                // A dialogue id that is not UUID text makes fromString throw, and the file is
                // skipped. When two files carry the same id, the one listed later replaces the
                // earlier in the map.
                result.put(UUID.fromString(pro.getDialogueId()), new RecoveryFile(file, pro.getProperties()));
            }
            catch (Exception e) {
                log.error("Cannot read recovery file: " + file.getAbsolutePath(), e);
            }
        }
        return result;
    }

    static class RecoveryFile implements LegacyRecoveryObject {
        private final File file;
        private final Map<String, String> outputProperties = new HashMap<String, String>();

        /**
         * Only string-valued entries are copied, including defaults reached through
         * stringPropertyNames. A null Properties leaves the map empty.
         */
        RecoveryFile(File file, Properties props) {
            this.file = file;
            if (props != null) {
                for (String name : props.stringPropertyNames()) {
                    outputProperties.put(name, props.getProperty(name));
                }
            }
        }

        @Override
        public Map<String, String> getOutputProperties() {
            return Collections.unmodifiableMap(outputProperties);
        }

        @Override
        public void recoveryComplete() {
            // A failed delete is logged only if the file still exists, so a file that is already
            // gone is not an error.
            if (!file.delete() && file.exists()) {
                log.error("Cannot delete recovery file: " + file.getAbsolutePath());
            }
        }
    }
}
