/*
 * Defines four groups of int command codes as enums, plus a holder whose four public fields start
 * at the first code of each group. In the first three groups each constant is a distinct single
 * bit from 0x01 to 0x80, so codes of one group fit in a byte and can be combined with bitwise OR;
 * the fourth group has 0x01 and 0x02. Each constant records itself in its enum's static map from
 * code to constant while it is being constructed.
 */
package com.meldara.communication;

import java.util.HashMap;

class CommandCodes {
    /**
     * 存储命令参数
     */
    public int firstCode;
    public int secondCode;
    public int thirdCode;
    public int fourthCode;

    /**
     * Every field starts at 0x01, the code of the first constant in its group.
     */
    public CommandCodes() {
        firstCode = FirstCommand.FC_COMMAND.getCode();
        secondCode = SecondCommand.SD_COMMAND.getCode();
        thirdCode = ThirdCommand.Ss_COMMAND.getCode();
        fourthCode = FourthCommand.SS_COMMAND.getCode();
    }

    public enum FourthCommand {
        SS_COMMAND(0x01),
        GI_COMMAND(0x02);

        private int code;
        /**
         * Has no initializer: enum constants are built before static field initializers run, so an
         * initializer here would replace the map the constructors filled with an empty one.
         */
        private static HashMap<Integer, FourthCommand> lookup;

        private FourthCommand(int value) {
            code = value;
            // Goes through getLookup because an enum constructor may not refer to the static field
            // directly; a duplicate code would replace the earlier constant in the map.
            getLookup().put(value, this);
        }

        private synchronized static HashMap<Integer, FourthCommand> getLookup() {
            if (lookup == null) {
                lookup = new HashMap<>();
            }
            return lookup;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ThirdCommand {
        /**
         * Codes double at each step, one bit per constant; for example GC_COMMAND is 0x08, which
         * is 1 << 3.
         */
        Ss_COMMAND(0x01),
        Wr_COMMAND(0x02),
        Wx_COMMAND(0x04),
        GC_COMMAND(0x08),
        GK_COMMAND(0x10),
        GQ_COMMAND(0x20),
        SZ_COMMAND(0x40),
        GS_COMMAND(0x80);

        private int code;
        private static HashMap<Integer, ThirdCommand> lookup;

        private ThirdCommand(int value) {
            code = value;
            getLookup().put(value, this);
        }

        private synchronized static HashMap<Integer, ThirdCommand> getLookup() {
            if (lookup == null) {
                lookup = new HashMap<>();
            }
            return lookup;
        }

        public int getCode() {
            return code;
        }
    }

    public enum SecondCommand {
        SD_COMMAND(0x01),
        SF_COMMAND(0x02),
        SG_COMMAND(0x04),
        SI_COMMAND(0x08),
        SM_COMMAND(0x10),
        SR_COMMAND(0x20),
        SA_COMMAND(0x40),
        SV_COMMAND(0x80);

        private int code;
        private static HashMap<Integer, SecondCommand> lookup;

        private SecondCommand(int value) {
            code = value;
            getLookup().put(value, this);
        }

        private synchronized static HashMap<Integer, SecondCommand> getLookup() {
            if (lookup == null) {
                lookup = new HashMap<>();
            }
            return lookup;
        }

        public int getCode() {
            return code;
        }
    }

    public enum FirstCommand {
        FC_COMMAND(0x01),
        FD_COMMAND(0x02),
        FF_COMMAND(0x04),
        FJ_COMMAND(0x08),
        FM_COMMAND(0x10),
        FS_COMMAND(0x20),
        SB_COMMAND(0x40),
        SC_COMMAND(0x80);

        private int code;
        private static HashMap<Integer, FirstCommand> lookup;

        private FirstCommand(int value) {
            code = value;
            getLookup().put(value, this);
        }

        private synchronized static HashMap<Integer, FirstCommand> getLookup() {
            if (lookup == null) {
                lookup = new HashMap<>();
            }
            return lookup;
        }

        public int getCode() {
            return code;
        }
    }
}
