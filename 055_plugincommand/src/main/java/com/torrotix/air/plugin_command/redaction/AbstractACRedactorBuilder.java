package com.torrotix.air.plugin_command.redaction;

import com.torrotix.air.plugin_command.redaction.trie.Trie;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the secrets a redactor masks and builds their keyword trie.
 */
public abstract class AbstractACRedactorBuilder<B extends AbstractACRedactorBuilder<B>> {

    /** Written in place of each run of redacted text. */
    protected String redactToken = Redactor.MASK;

    private final Set<String> secrets = new LinkedHashSet<String>();

    /**
     * Adds the secrets to mask; null and empty values are skipped.
     */
    @SuppressWarnings("unchecked")
    public B addSecrets(Collection<String> secrets) {
        if (secrets != null) {
            for (String secret : secrets) {
                if (secret != null && secret.length() > 0) {
                    this.secrets.add(secret);
                }
            }
        }
        return (B) this;
    }

    protected Trie buildTrie() {
        Trie.TrieBuilder builder = Trie.builder();
        for (String secret : secrets) {
            addSecret(builder, secret);
        }
        return builder.build();
    }

    protected abstract void addSecret(Trie.TrieBuilder builder, String secret);
}
