package com.torrotix.shell.impersonation;

import java.io.Serializable;

/**
 * The user (and group) a step runs as, with the password for su, or through sudo.
 */
public class ImpersonationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String user;
    private final String group;
    private final String password;
    private final boolean useSudo;

    public ImpersonationToken(String user, String group, String password, boolean useSudo) {
        this.user = user;
        this.group = group;
        this.password = password;
        this.useSudo = useSudo;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseSudo() {
        return useSudo;
    }
}
