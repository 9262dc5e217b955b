package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named row that Repository.acquireLock loads with an upgrade lock, so commits are numbered one
 * at a time. The row "CommitLock" must exist before the first commit.
 */
@Entity
@Table(name="vc_commit_lock")
public class CommitLock {
    @Id
    @Column(name="name")
    private String name;

    private CommitLock() {
        //hibernate
    }

    public CommitLock(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
