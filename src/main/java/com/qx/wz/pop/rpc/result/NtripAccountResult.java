/*
 * Adds the NTRIP account as the payload of a POP API answer; check the inherited code before
 * reading data.
 */
package com.qx.wz.pop.rpc.result;

import com.qx.wz.pop.rpc.dto.NtripAccount;

/**
 * Answer of SdkService.acquireAccount.
 */
public class NtripAccountResult extends Result {
    private NtripAccount data;

    public NtripAccountResult() {
    }

    public NtripAccount getData() {
        return data;
    }

    public void setData(NtripAccount data) {
        this.data = data;
    }
}
