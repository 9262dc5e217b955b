/*
 * Masks every occurrence of configured secret byte sequences in a byte stream, replacing each run
 * of matched bytes with one redact token. Each written byte enters a ring buffer sized to the
 * longest keyword and reaches the underlying stream only when a later byte pushes it out. So when
 * the Aho-Corasick parser reports a match, the keyword's bytes are still buffered and can be
 * overwritten with the REDACT marker. close must be called to drain the buffer, or the bytes still
 * held never reach the underlying stream.
 */
package com.torrotix.air.plugin_command.redaction;

import com.torrotix.air.plugin_command.redaction.trie.Emit;
import com.torrotix.air.plugin_command.redaction.trie.EmitHandler;
import com.torrotix.air.plugin_command.redaction.trie.Trie;
import com.torrotix.commons.util.IO;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Redacts streams using an Aho-Corasick keywords trie.
 */
public class ACRedactingOutputStream extends FilterOutputStream {
    /**
     * Marks a ring-buffer slot that has not been filled yet, which write0 drops. It is negative so
     * it cannot collide with a data byte masked to 0..255.
     */
    private static final int BLANK = -1;

    /**
     * Marks a buffered byte that belongs to a matched keyword; a run of these becomes one redact
     * token.
     */
    private static final int REDACT = -2;

    public static class Builder extends AbstractACRedactorBuilder<Builder> {
        private final Charset charset;

        Builder(Charset charset) {
            // throws NullPointerException when null
            charset.getClass();
            this.charset = charset;
        }

        public ACRedactingOutputStream build(OutputStream out) {
            return new ACRedactingOutputStream(buildTrie(), out, redactToken
                    .getBytes(charset));
        }

        @Override
        protected void addSecret(Trie.TrieBuilder builder, String secret) {
            builder.addKeyword(new ByteString(BLANK, secret.getBytes(charset)));
        }
    }

    public static Builder builder() {
        return new Builder(IO.utf8());
    }

    public static Builder builder(Charset charset) {
        return new Builder(charset);
    }

    private final Trie.Parser parser;

    private final byte[] redactToken;

    private final int[] redactBuf;

    private final int redactBufRollMask;

    private int redactBufWritePos;

    private boolean redacting;

    ACRedactingOutputStream(Trie trie, OutputStream out, byte[] redactToken) {
        super(out);
        // throw NullPointerException when null
        out.getClass();
        redactToken.getClass();
        this.redactToken = redactToken;
        this.parser = trie.createParser(getEmitHandler());
        // Rounds up to the next power of two at or above the longest keyword so the mask in
        // advanceRedactBufIndex wraps indexes; for example, 5 rounds up to 8. With no keywords the
        // length is 0 and write bypasses the buffer.
        this.redactBuf = new int[nextHighestPowerOf2(trie.getMaxKeywordLength())];
        this.redactBufRollMask = redactBuf.length - 1;
        Arrays.fill(redactBuf, BLANK);
    }

    @Override
    public void write(int b) throws IOException {
        b &= 0xFF;

        if (redactBuf.length != 0) {
            // Pushes out the oldest slot before overwriting it, so output lags input by the buffer
            // length.
            write0(redactBuf[redactBufWritePos]);
            // start slow write
            redactBuf[redactBufWritePos] = b;
            redactBufWritePos = advanceRedactBufIndex(redactBufWritePos);
        }
        else {
            write0(b);
        }

        // The byte is parsed after it is buffered, so redact finds the newest byte at
        // redactBufWritePos - 1.
        parser.parse(b);
    }

    @Override
    public void close() throws IOException {
        try {
            finishWrite();
        }
        finally {
            // finally closes the underlying stream even when draining fails.
            super.close();
        }
    }

    private EmitHandler getEmitHandler() {
        return new EmitHandler() {
            @Override
            public boolean emit(Emit emit) {
                redact(emit);
                return false;
            }
        };
    }

    private void redact(Emit emit) {
        // Walks back from the newest byte over the keyword's length, wrapping at index 0, so
        // overlapping or adjacent matches leave one continuous REDACT run.
        int p = redactBufWritePos - 1;

        for (int i = 0; i < emit.getKeyword().length(); ++i) {
            if (p < 0) {
                p = redactBuf.length - 1;
            }

            redactBuf[p] = REDACT;

            --p;
        }
    }

    private void write0(int b) throws IOException {
        if (b == BLANK) {
            // haven't buffered yet, can't qualify as redacted
            return;
        }

        if (b == REDACT) {
            // Consecutive REDACT slots collapse: endRedact writes the token once, when the next
            // real byte or close arrives.
            if (redacting) {
                return;
            }

            redacting = true;
            return;
        }

        endRedact();

        out.write(b);
    }

    private void endRedact() throws IOException {
        if (redacting) {
            redacting = false;
            out.write(redactToken.clone());
        }
    }

    private void finishWrite() throws IOException {
        // redactBufWritePos holds the oldest slot, so one lap emits the remaining bytes in input
        // order.
        int p = redactBufWritePos;

        for (int i = 0, n = redactBuf.length; i < n; ++i) {
            int c = redactBuf[p];

            write0(c);

            p = advanceRedactBufIndex(p);
        }

        endRedact();
    }

    private int advanceRedactBufIndex(int p) {
        return (p + 1) & redactBufRollMask;
    }

    private int nextHighestPowerOf2(int x) {
        // Decrementing first keeps exact powers unchanged: 8 becomes 7, the shifts smear the bits
        // to 7, and the increment gives 8.
        x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x++;

        return x;
    }
}
