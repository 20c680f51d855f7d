/*
 * Plain holder with package-level fields and no behaviour of its own.
 */
package com.meldara.communication;

/**
 * A task for BaseExecutor: the callback that runs it and the parameters handed to each of its
 * calls.
 */
class ExecTask {
    TaskCallback callback;
    Object[] param;
}
