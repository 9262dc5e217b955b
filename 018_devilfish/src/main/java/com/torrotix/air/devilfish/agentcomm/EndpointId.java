package com.torrotix.air.devilfish.agentcomm;

/**
 * Identity of one end of an agent communication link. Two ids are equal when they are of the same
 * kind and hold the same text; toString gives the text.
 */
public abstract class EndpointId {
    private final String id;

    protected EndpointId(String id, boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException("invalid " + getClass().getSimpleName() + ": " + id);
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getEndpointId() {
        return id;
    }

    /**
     * No slash, no surrounding white space and at most max characters.
     */
    static boolean isPlainId(String id, int max) {
        return id != null && !id.isEmpty() && id.length() <= max && id.indexOf('/') < 0
                && id.trim().equals(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && id.equals(((EndpointId) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
