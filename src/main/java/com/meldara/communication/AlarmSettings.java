/*
 * Package-private holder; all three strings are null until assigned.
 */
package com.meldara.communication;

/** The three texts read with the login information. */
class AlarmSettings {
    public String first;
    public String second;
    public String third;
}
