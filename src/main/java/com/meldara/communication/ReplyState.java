/*
 * Boxed Byte so null stays distinct from every real result value.
 */
package com.meldara.communication;

/** Result of the asynchronous registration reply ($$Wx); null until one arrives. */
public class ReplyState {
    public Byte registerResult;
}
