/*
 * Builds an Aho-Corasick automaton over byte keywords and lets parsers walk it one byte at a time.
 * The builder collects distinct non-empty keywords. The constructor lays them out as a trie of
 * states, then links each state to a failure state in breadth-first order and copies that state's
 * keywords onto it. A parser keeps only its current state and, for each byte, reports to its
 * handler every keyword ending there.
 */
package com.torrotix.air.plugin_command.redaction.trie;

import com.torrotix.air.plugin_command.redaction.ByteString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Aho-Corasick keyword trie over bytes: a parser fed one byte at a time reports every keyword
 * that ends at that byte, overlapping ones included.
 */
public class Trie {

    private static class State {
        private final Map<Integer, State> next = new HashMap<Integer, State>();
        private State failure;
        private final List<ByteString> emits = new ArrayList<ByteString>();
    }

    public static class TrieBuilder {
        private final Set<ByteString> keywords = new LinkedHashSet<ByteString>();

        TrieBuilder() {
        }

        public TrieBuilder addKeyword(ByteString keyword) {
            // Empty keywords are dropped, so the root never emits; duplicates collapse in the set
            // because ByteString compares by content.
            if (keyword.length() > 0) {
                keywords.add(keyword);
            }
            return this;
        }

        public Trie build() {
            return new Trie(keywords);
        }
    }

    /**
     * Follows the keywords byte by byte, keeping its position between calls.
     */
    public class Parser {
        private final EmitHandler handler;
        private State current = root;

        Parser(EmitHandler handler) {
            this.handler = handler;
        }

        public void parse(int b) {
            // Masks to 0..255 so that a signed byte such as -1 matches the key 255 that byteAt
            // stored.
            b &= 0xFF;
            State state = current;
            // Falls back along failure links until some state has a transition on the byte or the
            // root is reached; if the root has none either, the parser restarts at the root.
            while (state != root && !state.next.containsKey(b)) {
                state = state.failure;
            }
            State next = state.next.get(b);
            current = next == null ? root : next;
            // A state's own keyword comes first, then the inherited ones: with keywords she and
            // he, reading s, h, e emits she and then he.
            for (ByteString keyword : current.emits) {
                if (handler.emit(new Emit(keyword))) {
                    break;
                }
            }
        }
    }

    public static TrieBuilder builder() {
        return new TrieBuilder();
    }

    private final State root = new State();

    private int maxKeywordLength = 0;

    private Trie(Set<ByteString> keywords) {
        for (ByteString keyword : keywords) {
            State state = root;
            for (int i = 0; i < keyword.length(); i++) {
                State next = state.next.get(keyword.byteAt(i));
                if (next == null) {
                    next = new State();
                    state.next.put(keyword.byteAt(i), next);
                }
                state = next;
            }
            state.emits.add(keyword);
            maxKeywordLength = Math.max(maxKeywordLength, keyword.length());
        }
        // breadth first, so each failure target is complete before it is used
        Queue<State> queue = new ArrayDeque<State>();
        for (State child : root.next.values()) {
            child.failure = root;
            queue.add(child);
        }
        while (!queue.isEmpty()) {
            State state = queue.remove();
            for (Map.Entry<Integer, State> entry : state.next.entrySet()) {
                State child = entry.getValue();
                State f = state.failure;
                while (f != root && !f.next.containsKey(entry.getKey())) {
                    f = f.failure;
                }
                State target = f.next.get(entry.getKey());
                child.failure = target == null ? root : target;
                // Inheriting the failure state's keywords makes a state report every keyword that
                // is a suffix of its path, so parse needs no failure walk to emit.
                child.emits.addAll(child.failure.emits);
                queue.add(child);
            }
        }
    }

    public int getMaxKeywordLength() {
        return maxKeywordLength;
    }

    public Parser createParser(EmitHandler handler) {
        return new Parser(handler);
    }
}
