/*
 * SWID tag updater built on a relative "tmp" directory, whose updateSwidTagFile ignores the tag
 * name and text it is given.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.SwidTagUpdater;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;

import java.io.File;

public class DummySwidTagUpdater extends SwidTagUpdater {
    public DummySwidTagUpdater() {
        super(new IOHelper(), new File("tmp"));
    }

    @Override
    public void updateSwidTagFile(String swidTagName, String swidTagText) {
        //noop
    }
}
