/*
 * Five module kinds: None, plus DM, two CM variants and DM_OR_CM.
 */
package com.meldara.communication.object;

public enum EnumModuleType {
    None,
    DM,
    CM_With_Static,
    CM_Without_Static,
    DM_OR_CM
}
