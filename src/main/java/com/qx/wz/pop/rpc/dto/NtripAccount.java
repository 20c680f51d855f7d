/*
 * Mutable bean; getId returns -1 until setId runs, and name and password stay null until set.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * NTRIP caster account issued by the POP API; id -1 means none.
 */
public class NtripAccount {
    private long id = -1;
    private String name;
    private String password;

    public NtripAccount() {
    }

    public long getId() {
        return id;
    }

    /**
     * Any long is accepted, including -1, which turns the account back into none.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
