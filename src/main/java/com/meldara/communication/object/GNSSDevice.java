/*
 * Describes the GNSS receiver of the running unit and hands out its two serial links, the diff
 * link and the data link. getDefualtDevice takes the type from ZHDRegister.get(), and createDevice
 * fills board type, port paths and baud rates from a config file or, failing that, from a table
 * keyed by DeviceType. Ports open lazily in their getters and stay cached; when both paths are
 * equal, the getters return one shared SerialPort, and either close method clears both references.
 * The remaining predicates derive capabilities from deviceType and boardType.
 */
package com.meldara.communication.object;

import com.meldara.code.dev.DeviceType;
import com.meldara.code.dev.GpsDevice;
import com.meldara.code.dev.SerialPort;
import com.meldara.code.dev.ZHDCode;
import com.meldara.code.dev.ZHDRegister;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;

public class GNSSDevice {
    /**
     * Taken from the registration code; a MachineNum line in the config file is overwritten by
     * getDefualtDevice.
     */
    private String machineNum;
    private DeviceType deviceType;
    private EnumBoardType boardType;
    private Date deadline;

    /**
     * Cached ports; diffPort may be the same object as dataPort when the two paths are equal.
     */
    private SerialPort diffPort;
    /**
     * A null path means the port is not configured, and its getter then returns null.
     */
    private String diffPortPath;
    private int diffBaudRate;
    private SerialPort dataPort;
    private String dataPortPath;
    private int dataBaudRate;

    /**
     * Returns null when the registration code or its type is missing, or when any exception
     * escapes. That includes the IllegalArgumentException or NumberFormatException that a bad
     * value in the config file raises through createDevice.
     */
    public static GNSSDevice getDefualtDevice() {
        try {
            ZHDCode zhdCode = ZHDRegister.get();
            GNSSDevice device = null;
            if (zhdCode != null && zhdCode.type != null) {
                device = createDevice(zhdCode.type);
                // This overwrites any MachineNum from the config file, because it runs after
                // createDevice.
                device.machineNum = zhdCode.device;
                device.deadline = zhdCode.deadline;

                // A missing deadline becomes a fixed date from the deprecated year-offset Date
                // constructor, so callers of this method never see a null deadline.
                if (device.deadline == null) {
                    device.deadline = new Date(100, 0, 1);
                }
            }
            return device;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When the config file loads, only its values are used and the table below is skipped, so a
     * file without BoardType or paths leaves those fields null; a DeviceType line in the file also
     * replaces the type passed in.
     */
    private static GNSSDevice createDevice(DeviceType deviceType) {
        GNSSDevice device = new GNSSDevice();
        device.deviceType = deviceType;
        if (loadConfigFile(device)) {
            return device;
        } else {
            switch (deviceType) {
                // These types use one path for both links, so getDiffPort will share the data port
                // at 9600 baud.
                case QpadX3TD:
                case QpadX3RTD:
                case QpadX3ITD:
                case QpadX3TTD:
                case QpadX3T2DTD:
                    device.boardType = EnumBoardType.TD;
                    device.diffPortPath = "/dev/s3c2410_serial2";
                    device.diffBaudRate = 9600;
                    device.dataPortPath = "/dev/s3c2410_serial2";
                    device.dataBaudRate = 9600;
                    break;
                case QpadX3CMTD:
                case QpadX3CM:
                    device.diffPortPath = "/dev/s3c2410_serial1";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/s3c2410_serial2";
                    device.dataBaudRate = 115200;
                    device.boardType = EnumBoardType.Novatel;
                    break;
                case QpadX3DMTD:
                    device.diffPortPath = "/dev/s3c2410_serial1";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/s3c2410_serial2";
                    device.dataBaudRate = 115200;
                    device.boardType = EnumBoardType.Magellan;
                    break;
                case QpadX3HRTD:
                case QpadX3HITD:
                case QpadX3HTTD:
                case QpadX3HT2DTD:
                    // isExpansion queries the hardware on each call; a result of 1 selects the
                    // Magellan layout at 115200, and anything else selects the TD layout at 9600
                    // on the same paths.
                    if (device.isExpansion()) {
                        device.boardType = EnumBoardType.Magellan;
                        device.diffPortPath = "/dev/ttyMT2";
                        device.diffBaudRate = 115200;
                        device.dataPortPath = "/dev/ttyMT1";
                        device.dataBaudRate = 115200;
                    } else {
                        device.boardType = EnumBoardType.TD;
                        device.diffPortPath = "/dev/ttyMT2";
                        device.diffBaudRate = 9600;
                        device.dataPortPath = "/dev/ttyMT1";
                        device.dataBaudRate = 9600;
                    }
                    break;
                // Paths are common to this group; only the board type and the data baud rate
                // depend on isExpansion.
                case QpadX3:
                case QpadX3I:
                case QpadX3P:
                case QpadX3R:
                case QpadX3SM:
                case QpadX3DM:
                case QpadX3T2D:
                case QpadX3T:
                    device.diffPortPath = "/dev/s3c2410_serial1";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/s3c2410_serial2";
                    device.dataBaudRate = 115200;
                    if (device.isExpansion()) {
                        device.boardType = EnumBoardType.Magellan;
                    } else {
                        device.boardType = EnumBoardType.IT600;
                        // IT600 drops only the data link to 19200; the diff link stays at 115200.
                        device.dataBaudRate = 19200;
                    }
                    break;
                case QpadX5:
                    device.diffPortPath = "/dev/ttyMT0";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/ttyMT1";
                    device.dataBaudRate = 115200;
                    device.boardType = EnumBoardType.Novatel;
                    break;
                case QminiA5:
                case QminiA5T:
                    // Both links share one path here too, so one SerialPort serves both.
                    device.diffPortPath = "/dev/ttyMT1";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/ttyMT1";
                    device.dataBaudRate = 115200;
                    device.boardType = EnumBoardType.Ublox;
                    break;
                case QminiA7:
                case QminiA7T:
                    device.diffPortPath = "/dev/ttyXeel0";
                    device.diffBaudRate = 115200;
                    device.dataPortPath = "/dev/ttyMT1";
                    device.dataBaudRate = 115200;
                    device.boardType = EnumBoardType.Ublox;
                    break;
                // Unlisted types get no paths, so both port getters return null for them.
                default:
                    device.boardType = EnumBoardType.Unrecognized;
            }
        }
        return device;
    }

    /**
     * Reads name=value lines into the device and returns true once the whole file is read, even if
     * no key matched. It returns false when the file is absent or an IOException occurs; a bad
     * DeviceType, BoardType or baud value throws out of this method instead.
     */
    private static boolean loadConfigFile(GNSSDevice device) {
        File sourceFile = new File("/sdcard/zhddevice/ModularConfig");
        if (!sourceFile.exists()) {
            return false;
        } else {
            // The reader is closed on every path, including the unchecked exceptions below.
            try (FileReader fileReader = new FileReader(sourceFile);
                 BufferedReader reader = new BufferedReader(fileReader)) {

                // 1: GNSS 模块段, 2: FRID 模块段
                int modular = 0;
                String line;
                String[] arr;
                String name;
                String value;
                // DeviceType and MachineNum apply anywhere in the file; the board and port keys
                // apply only inside a Modular=GNSS section.
                while ((line = reader.readLine()) != null) {
                    // Only lines whose very first character is # count as comments; an indented #
                    // line falls through to the split.
                    if (!line.startsWith("#") && line.trim().length() != 0) {
                        // Only the first two pieces are used, so DataPath=a=b yields a; a line
                        // without = is ignored.
                        arr = line.split("=");
                        if (arr != null && arr.length >= 2) {
                            name = arr[0].trim();
                            value = arr[1].trim();
                            if (name.equals("DeviceType")) {
                                device.deviceType = DeviceType.valueOf(value);
                            } else if (name.equals("MachineNum")) {
                                device.machineNum = value;
                            } else {
                                // A Modular value other than GNSS or FRID leaves the current
                                // section unchanged.
                                if (name.equals("Modular")) {
                                    if (value.equals("GNSS")) {
                                        modular = 1;
                                    } else if (value.equals("FRID")) {
                                        modular = 2;
                                    }
                                } else if (modular == 1 && name.equals("BoardType")) {
                                    device.boardType = EnumBoardType.valueOf(value);
                                } else if (modular == 1 && name.equals("DiffPath")) {
                                    device.diffPortPath = value;
                                } else if (modular == 1 && name.equals("DiffPort")) {
                                    // DiffPort and DataPort hold baud rates, not paths; a
                                    // non-numeric value throws NumberFormatException.
                                    device.diffBaudRate = Integer.valueOf(value);
                                } else if (modular == 1 && name.equals("DataPath")) {
                                    device.dataPortPath = value;
                                } else if (modular == 1 && name.equals("DataPort")) {
                                    device.dataBaudRate = Integer.valueOf(value);
                                }
                            }
                        }
                    }
                }

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException, so createDevice falls back to the table while
            // keeping any fields the file already set.
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the path is empty, the rate is -1, or opening fails.
     */
    private static SerialPort openSerialPort(String path, int baudRate) {
        try {
            // Only -1 is rejected, so an unset rate of 0 reaches SerialPort; a null path would
            // throw here, but both getters check for null first.
            if (path.length() == 0 || baudRate == -1) {
                throw new InvalidParameterException();
            }
            return new SerialPort(new File(path), baudRate, 0);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Leaves all fields null or zero; only createDevice fills them.
     */
    public GNSSDevice() {
    }

    public String getMachineNum() {
        return this.machineNum;
    }

    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    public EnumBoardType getBoardType() {
        return this.boardType;
    }

    public Date getDeadline() {
        return this.deadline;
    }

    /**
     * Opens on the first call and caches the result; a failed open stores null, so the next call
     * tries again.
     */
    public SerialPort getDiffPort() {
        if (this.diffPortPath == null) {
            return null;
        } else {
            if (this.diffPort == null) {
                // Equal paths share the data port, opened at dataBaudRate; diffBaudRate is then
                // ignored.
                if (this.diffPortPath.equals(this.dataPortPath)) {
                    this.diffPort = this.getDataPort();
                } else {
                    this.diffPort = openSerialPort(this.diffPortPath, this.diffBaudRate);
                }
            }
            return this.diffPort;
        }
    }

    /**
     * Does nothing when the port was never opened or failed to open.
     */
    public void closeDiffPort() {
        if (this.diffPort != null) {
            this.diffPort.close();
            // A port shared with the data path is closed for it too, so the next get reopens it.
            if (this.dataPort == this.diffPort) {
                this.dataPort = null;
            }
            this.diffPort = null;
        }
    }

    /**
     * Uses the same lazy opening as getDiffPort, and a failed open is retried on the next call.
     */
    public SerialPort getDataPort() {
        if (this.dataPortPath == null) {
            return null;
        } else {
            if (this.dataPort == null) {
                this.dataPort = openSerialPort(this.dataPortPath, this.dataBaudRate);
            }
            return this.dataPort;
        }
    }

    public void closeDataPort() {
        if (this.dataPort != null) {
            this.dataPort.close();
            // Clearing diffPort too keeps getDiffPort from returning the closed shared port.
            if (this.diffPort == this.dataPort) {
                this.diffPort = null;
            }
            this.dataPort = null;
        }
    }

    /**
     * Prefix match on the enum name, so any type whose name starts with QpadX3, such as
     * QpadX3HRTD, counts; a null type gives false.
     */
    public boolean isQpadX3() {
        return this.deviceType != null && this.deviceType.name().startsWith(DeviceType.QpadX3.name());
    }

    public boolean isQpadX3_Quad() {
        // Unlike isQpadX3, this switch needs a non-null deviceType; it lists the same four types
        // as the isExpansion branch of createDevice.
        switch (this.deviceType) {
            case QpadX3HRTD:
            case QpadX3HITD:
            case QpadX3HTTD:
            case QpadX3HT2DTD:
                return true;
            default:
                return false;
        }
    }

    public boolean isQminiA1() {
        return this.deviceType == DeviceType.QminiA1;
    }

    public boolean isQminiA3() {
        return this.deviceType == DeviceType.QminiA3;
    }

    public boolean isQpadX5() {
        return this.deviceType != null && this.deviceType.name().startsWith(DeviceType.QpadX5.name());
    }

    public boolean isQminiA6() {
        return this.deviceType == DeviceType.QminiA6;
    }

    public boolean isQminiA5() {
        return this.deviceType == DeviceType.QminiA5 || this.deviceType == DeviceType.QminiA5T;
    }

    public boolean isQminiA7() {
        return this.deviceType == DeviceType.QminiA7 || this.deviceType == DeviceType.QminiA7T;
    }

    /**
     * Queries GpsDevice.readGnssmodule on every call rather than caching the result.
     */
    public boolean isExpansion() {
        return GpsDevice.readGnssmodule() == 1;
    }

    public boolean isSupportMoreThanOneSbas() {
        return false;
    }

    /**
     * True for any known board except IT600 and TD, including Unrecognized; a null board gives
     * false.
     */
    public boolean isSupportAutoSbas() {
        return this.boardType != null && this.boardType != EnumBoardType.IT600 && this.boardType != EnumBoardType.TD;
    }

    public boolean isSupportMakeSbas() {
        return this.boardType != null && this.boardType != EnumBoardType.Magellan && this.boardType != EnumBoardType.TD;
    }

    public boolean isCSI() {
        return this.boardType == EnumBoardType.CSI;
    }

    public boolean isNovatel() {
        return this.boardType == EnumBoardType.Novatel;
    }

    public boolean isMagellan() {
        return this.boardType == EnumBoardType.Magellan;
    }

    public boolean isTD() {
        return this.boardType == EnumBoardType.TD;
    }

    public boolean isSirf() {
        return this.boardType == EnumBoardType.Sirf;
    }

    public boolean isTrimble() {
        return this.boardType == EnumBoardType.Trimble;
    }

    public boolean isIT600() {
        return this.boardType == EnumBoardType.IT600;
    }

    /**
     * There is no null check here, so a null boardType counts as able, since it differs from both
     * excluded boards.
     */
    public boolean isCanSolLimit() {
        return this.boardType != EnumBoardType.IT600 && this.boardType != EnumBoardType.Sirf;
    }

    /**
     * && binds tighter than ||, so this reads isQpadX5, or isQpadX3_Quad, or isQpadX3 with
     * isExpansion; isExpansion is queried only when the first two fail and isQpadX3 holds.
     */
    public EnumModuleType testModuleType() {
        return this.isQpadX5() || this.isQpadX3_Quad() || this.isQpadX3() && this.isExpansion() ? EnumModuleType.DM_OR_CM : EnumModuleType.None;
    }
}
