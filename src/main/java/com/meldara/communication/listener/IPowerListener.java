/*
 * One-method callback handed each updated power value as an int.
 */
package com.meldara.communication.listener;

public interface IPowerListener {

    void onUpdated(int power);

}
