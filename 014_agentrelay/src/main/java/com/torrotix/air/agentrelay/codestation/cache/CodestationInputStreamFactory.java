package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.codestation2.common.aggregate.AggregateItem;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * <p>Creates instances of of {@link CodestationInputStream} which can
 * read file contents from an aggregate item's data range.  This is
 * just a wrapper of {@link BlobRangeInputStreamFactory}.</p>
 */
class CodestationInputStreamFactory {
    private final BlobRangeInputStreamFactory rangeStreamFactory;


    /**
     * <p>Creates an instance.  Takes a range stream factory to
     * actually do the work.  Parameter cannot be null.</p>
     */
    CodestationInputStreamFactory(BlobRangeInputStreamFactory rangeStreamFactory) {
        Util.checkNull(rangeStreamFactory);

        this.rangeStreamFactory = rangeStreamFactory;
    }


    /**
     * <p>Creates a {@link CodestationInputStream} for the data range
     * of the provided aggregate item and with corresponding metadata.</p>
     * <p>The item must not be null and must have a <code>file</code> type.
     * All of its fields must contain valid values.  The file's length
     * can be zero.  The item will not be remembered or modified.</p>
     * <p>If the item does not have a pin, this method will stream zeros
     * rather than the actual data range.</p>
     *
     * @param   itemReq         pin and item row
     * @return                  the stream
     *
     * @throws  NullPointerException if <code>itemReq</code> or any
     *                                  part of it is null.
     * @throws  RuntimeException        optional bugchecks
     */
    CodestationInputStream create(ItemRequest itemReq) {
        AggregateItem item = itemReq.item;
        FileMetadata meta = new FileMetadata(item);
        InputStream stream;
        // This is an identity test against the ZERO instance. Any other request reads the real
        // range and hands its toUnpin pins to the range stream.
        if (itemReq.pinRequest != PinRequest.ZERO) {
            stream =
            rangeStreamFactory.create(
                null,
                itemReq.pinRequest.toUnpin.iterator(),
                item.getOffset(),
                item.getLength());
        }
        else {
            // The zero stream has the item's length, so readers still see the declared file size.
            stream = new ZeroInputStream(item.getLength());
        }

        return new CIS(stream, meta);
    }


    static class CIS extends CodestationInputStream {
        /**
         * The logger is registered under the superclass name, so the CodestationInputStream
         * category controls this debug output.
         */
        private final static Logger log = Logger.getLogger(CodestationInputStream.class);

        public CIS(InputStream in, FileMetadata meta){
            super(in, meta);
        }

        public void close() throws IOException {
            // The guard skips formatting the path when debug is off.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Closing: path={%s}", getMeta().getPath()));
            }
            super.close();
        }

    }
}
