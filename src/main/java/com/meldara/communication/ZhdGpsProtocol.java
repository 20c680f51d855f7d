package com.meldara.communication;

import com.meldara.communication.object.CorsNode;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.DiffServerInfo;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumDiffServerType;
import com.meldara.communication.object.EnumGGAStatus;
import com.meldara.communication.object.EnumRtcmFormat;
import com.meldara.communication.object.EnumWorkMode;
import com.meldara.communication.object.FileInfo;
import com.meldara.communication.object.TrackManagerInfo;
import com.meldara.communication.object.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

class ZhdGpsProtocol extends Protocol<SessionState>
{

    private boolean m_Cancelled = false;
    private boolean m_Result = false;
    public static boolean m_SendEnabled = false;
    public static boolean ExtendedFrame = false;
    private boolean m_DataReceived = false;
    private int m_IdLength = 7;

    public void setCancelled(boolean cancelled)
    {
        if (cancelled)
        {
            CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
            CommManager.syncLock.state = ReadStatus.ReadState.Idle;
        }
        m_Cancelled = cancelled;
    }

    public final ReceiverInfo getRoverInfo()
    {
        return getMessage().getReceiverInfo();
    }

    public final void setSettings(ReceiverInfo value)
    {
        getMessage().setReceiverInfo(value);
    }

    public final DiffServerConfig getStatus()
    {
        return getMessage().getServerConfig();
    }

    private void setStatus(DiffServerConfig value)
    {
        getMessage().setServerConfig(value);
    }

    private void setDataReceived(boolean value)
    {
        m_DataReceived = value;
    }

    public ZhdGpsProtocol(Communication container)
    {
        super(new SessionState(), container);
    }

    private boolean initDevice()
    {
        if (!readId())
        {
            return false;
        }

        if (!readWorkStatus())
        {
            return false;
        }

        if (!readSignal())
        {
            return false;
        }

        return true;
    }

    private boolean readWorkStatus()
    {
        byte[] result_buf =  new byte[1024];

        if (!sendCommand(buildCommand("$$SV", new byte[]{}), result_buf, 1500, 500))
        {
            return false;
        }

        switch ((int)(result_buf[6])&0xff)
        {
            case 0: //广播站 数传
                getRoverInfo().setDataLinkMode(DataLinKMode.GPRS);
                getRoverInfo().setWorkMode(EnumWorkMode.BaseStation);
                break;
            case 1: //广播站 电台
                getRoverInfo().setDataLinkMode(DataLinKMode.OuterDataLink);
                getRoverInfo().setWorkMode(EnumWorkMode.BaseStation);
                break;
            case 2: //电台移动站
                getRoverInfo().setDataLinkMode(DataLinKMode.InnerUHF);
                getRoverInfo().setWorkMode(EnumWorkMode.RoverStation);
                break;
            case 3: //数传移动站
                getRoverInfo().setDataLinkMode(DataLinKMode.GPRS);
                getRoverInfo().setWorkMode(EnumWorkMode.RoverStation);
                break;
            case 4: //静态站
                getRoverInfo().setWorkMode(EnumWorkMode.StaticStation);
                break;
            case 5: //外电台移动站
                getRoverInfo().setDataLinkMode(DataLinKMode.OuterDataLink);
                getRoverInfo().setWorkMode(EnumWorkMode.RoverStation);
                break;
            case 7: //内电台广播站
                getRoverInfo().setDataLinkMode(DataLinKMode.InnerUHF);
                getRoverInfo().setWorkMode(EnumWorkMode.BaseStation);
                break;
            default:
                break;
        }

        getRoverInfo().setSlot((int)result_buf[8]&0x0F);  //slot
        getRoverInfo().setFirmwareVersion(((int)result_buf[7] & 0xff) / 10.0);

        return true;
    }

    public boolean readSignal()
    {
        byte[] result_buf =  new byte[1024];

        if (!sendCommand(buildCommand("$$SD", new byte[]{}), result_buf, 1500, 500))
        {
            return false;
        }

        getRoverInfo().setTimeout((double) result_buf[6]);
        getRoverInfo().setTimeoutSec((double) result_buf[7]);

        return true;
    }

    private boolean writeSettings()
    {
        boolean r1 = writeFlag();
        boolean r2 = writeWorkMode();
        return r1 && r2;
    }

    private boolean writeFlag()
    {
        byte[] parameters =  new byte[1];
        parameters[0] = (byte)getRoverInfo().getSlot();

        byte[] command_buffer = buildCommand("$$Wf", parameters);

        writeBytes(command_buffer, 0, command_buffer.length);
        return true;
    }

    public boolean writeWorkMode()
    {
        byte[] parameters =  new byte[1];
        byte[] result_buf =  new byte[1024];

        switch (getRoverInfo().getWorkMode())
        {
            case BaseStation:
                switch (getRoverInfo().getDataLinkMode())
                {
                    case GPRS:
                        parameters[0] = 0x00; //广播站--数传
                        break;
                    case OuterDataLink:
                        parameters[0] = 0x01; //广播站--电台
                        break;
                    default:
                        break;
                }
                break;
            case RoverStation:
                switch (getRoverInfo().getDataLinkMode())
                {
                    case GPRS:
                        parameters[0] = 0x03; //移动站--数传
                        break;
                    case OuterDataLink:
                        parameters[0] = 0x05; //移动站--外电台
                        break;
                    case InnerUHF:
                        parameters[0] = 0x02; //移动站--内电台
                        break;
                    default:
                        break;
                }
                break;
            case StaticStation:
                parameters[0] = 0x04; //静态站
                break;
            default:
                break;
        }

        byte[] command_buffer = buildCommand("$$Ws", parameters);
        return sendCommand(command_buffer, result_buf, 1500, 500);
    }

    private boolean readLegacyDataLink()
    {
        return true;
    }

    private boolean writeLegacyDataLink()
    {
        return true;
    }

    private boolean readBaseSettings(boolean show_link_mode)
    {
        byte[] serial_buffer = buildCommand("$$SI", new byte[]{});

        byte[] result_buf =  new byte[1024];

        if (!sendCommand(serial_buffer, result_buf, 1500, 500))
        {
            return false;
        }
        else
        {
            if (result_buf[6 + 0] == 0)
            {
                m_IdLength = IdLength.Eight.getLength();
                if (!sendCommand(buildCommand("$$VC", new byte[]{}), result_buf, 4000, 2000))
                {
                    return false;
                }
                else
                {
                    getRoverInfo().setSerial("");
                    for (int i = 6 ; i < 6 + m_IdLength; i++)
                    {
                        getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                    }

                    getRoverInfo().setHardwareVersion(((double)((int)(result_buf[6 + m_IdLength + 5])&0xff))/ 10);
                    getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + m_IdLength + 6])&0xff))/ 10);
                    getRoverInfo().setModelId((int)(result_buf[6 + m_IdLength + 8])&0xff);
                    getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + m_IdLength + 9])&0xff));

                    int mode = (int)(result_buf[6 + m_IdLength + 15])&0xff;
                    getRoverInfo().setWorkMode(EnumWorkMode.forValue(mode));

                    if (show_link_mode)
                    {
                        int link_mode = (int)(result_buf[6 + m_IdLength + 16])&0xff;
                        getRoverInfo().setDataLinkMode(DataLinKMode.forValue(link_mode));
                    }

                    getRoverInfo().setBaud((int)(result_buf[6 + m_IdLength + 17])&0xff);
                    getRoverInfo().setSlot((int)(result_buf[6 + m_IdLength + 18])&0xff);
                    getRoverInfo().setTimeout((double)((int)(result_buf[6 + m_IdLength + 19])&0xff));
                    getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + m_IdLength + 20])&0xff));
                    getRoverInfo().setAltitude((double)((int)(result_buf[6 + m_IdLength + 21])&0xff));

                    int frameLen = ((int)(result_buf[4])&0xff) + ((int)(result_buf[5])&0xff) * 256;
                    if(frameLen >= (35 + m_IdLength))
                    {
                        if(result_buf[6 + m_IdLength + 34] == 1 || result_buf[6 + m_IdLength + 34] == 2)
                            getRoverInfo().setAccuracy(Priority.fromValue((int)(result_buf[6 + m_IdLength + 34])&0xff));
                        else
                            getRoverInfo().setAccuracy(Priority.HIGH);
                    }

                    return true;
                }
            }
            else
            {
                m_IdLength = IdLength.Seven.getLength();
                getRoverInfo().setSerial("");
                for (int i = 6 ; i < 6 + m_IdLength; i++)
                {
                    getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                }

                getRoverInfo().setHardwareVersion(((double)((int)(result_buf[6 + m_IdLength])&0xff))/ 10);
                getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + m_IdLength + 1])&0xff))/ 10);
                getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + m_IdLength + 2])&0xff));

                int mode = (int)(result_buf[6 + m_IdLength + 3])&0xff;
                getRoverInfo().setWorkMode(EnumWorkMode.forValue(mode));

                if (show_link_mode)
                {
                    int link_mode = (int)(result_buf[6 + m_IdLength + 4])&0xff;
                    getRoverInfo().setDataLinkMode(DataLinKMode.forValue(link_mode));
                }

                getRoverInfo().setBaud((int)(result_buf[6 + m_IdLength + 5])&0xff);
                getRoverInfo().setSlot((int)(result_buf[6 + m_IdLength + 6])&0xff);
                getRoverInfo().setTimeout((double)((int)(result_buf[6 + m_IdLength + 7])&0xff));
                getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + m_IdLength + 8])&0xff));
                getRoverInfo().setAltitude((double)((int)(result_buf[6 + m_IdLength + 9])&0xff));

                int frameLen = ((int)(result_buf[4])&0xff) + ((int)(result_buf[5])&0xff) * 256;
                if(frameLen >= 30)
                {
                    if(result_buf[35] == 1 || result_buf[35] == 2)
                        getRoverInfo().setAccuracy(Priority.fromValue(result_buf[35]));
                    else
                        getRoverInfo().setAccuracy(Priority.HIGH);
                }

                return true;
            }
        }
    }

    private boolean writeSettingsBlock()
    {
        byte[] parameters = new byte[7];
        parameters[0] = (byte)getRoverInfo().getWorkMode().getValue();    //work mode
        parameters[1] = (byte)getRoverInfo().getDataLinkMode().getValue();//data link
        parameters[2] = (byte)getRoverInfo().getBaud();   //baud
        parameters[3] = (byte)getRoverInfo().getSlot();   //slot
        parameters[4] = (byte)0xFF;  //signal threshold
        parameters[5] = (byte)getRoverInfo().getAccuracy().getValue();
        parameters[6] = (byte)0xFF;

        byte[] result_buf;
        byte[] command_buffer;

        if (m_IdLength == IdLength.Eight.getLength())
        {
            command_buffer = buildCommand("$$VC", parameters);
            result_buf = new byte[1024];
            return sendCommand(command_buffer, result_buf, 4000, 2000);
        }
        else
        {
            command_buffer = buildCommand("$$SI", parameters);
            result_buf = new byte[1024];
            return sendCommand(command_buffer, result_buf, 4000, 2000);
        }
    }

    private boolean readConfig()
    {
        byte[] command_buffer = buildCommand("$$GC", new byte[]{});

        byte[] result_buf =  new byte[1024];

        if (!sendCommand(command_buffer, result_buf, 1500, 500))
        {
            return false;
        }
        else
        {
            int len = ByteUtil.readUnsignedShort(result_buf, 4);
            getStatus().setServerType(CommManager.intToDiffServerType((int)(result_buf[6 + 0])&0xff));
            getStatus().networkType = DiffServerConfig.NetworkType.fromValue((int)(result_buf[6 + 1])&0xff);
            byte[] temp = new byte[2];
            temp[0] = result_buf[6 + 3];
            temp[1] = result_buf[6 + 2];
            getStatus().versionParts[0] = ByteUtil.readUnsignedShort(temp, 0);
            getStatus().versionParts[1] = (int)(result_buf[6 + 4])&0xff;
            getStatus().setChannel((int)(result_buf[6 + 5])&0xff);

            System.arraycopy(result_buf, 12, getStatus().address, 0, 4);

            temp[0] = result_buf[6 + 11];
            temp[1] = result_buf[6 + 10];
            getStatus().setPort(ByteUtil.readUnsignedShort(temp, 0));

            getStatus().enabled = result_buf[6 + 12] == 1;

            for (int i = 0; i < 16; i++)
            {
                getStatus().deviceId[i] = (char)((int)(result_buf[19 + i]&0xff));
            }

            Arrays.fill(getStatus().hostBuffer, 0, 30, '\0');
            char[] buffer = new char[30];
            for (int i = 0; i < 30; i++)
            {
                getStatus().hostBuffer[i] =  (char)((int)(result_buf[35 + i]&0xff));
                buffer[i] =  (char)((int)(result_buf[65 + i]&0xff));
                getStatus().apn[i] = (char)((int)(result_buf[95 + i]&0xff));
            }

            if(len > 160)
                ExtendedFrame = true;
            else
                ExtendedFrame = false;

            if(buffer[28] == '\0' && buffer[29] == 0xAA)
            {
                getStatus().encodedCredentials = new char[58];
                System.arraycopy(buffer, 0, getStatus().encodedCredentials, 0, 30);
                for(int i = 0 ; i < 30 ; i++)
                {
                    getStatus().encodedCredentials[i+28] = (char)((int)(result_buf[166 + i]&0xff));
                }
            }
            else
            {
                // Without the marker the block holds 29 chars and a terminator, as
                // DiffServerConfig keeps short credentials, so the writers leave the extended block.
                getStatus().encodedCredentials = new char[29];
                System.arraycopy(buffer, 0, getStatus().encodedCredentials, 0, 29);
            }

            if(len > 125)
            {
                getStatus().useHostName = result_buf[6+119] == 1;
                char[] hostNameBuffer = new char[40];
                for (int i = 120; i < 160; i++)
                {
                    hostNameBuffer[i-120] =  (char)((int)(result_buf[6+i]&0xff));
                }
                getStatus().setHostName(new String(hostNameBuffer));
            }

            return true;
        }
    }

    private boolean writeConfig()
    {

        DiffServerConfig serverConfig = getStatus();
        byte[] parameter;
        boolean isExtended = false;

        if(getRoverInfo().isLocked() && (((int)getRoverInfo().getStatus().thirdCode & CommandCodes.ThirdCommand.GS_COMMAND.getCode())==CommandCodes.ThirdCommand.GS_COMMAND.getCode()))
        {
            if(ExtendedFrame)
            {
                isExtended= true;
                parameter = new byte[190]; //now need to write "0xAA" && userName/Password
            }
            else
            {
                if(getStatus().encodedCredentials.length >=30)
                    return false;
                else
                    parameter = new byte[160];
            }

        }
        else
        {
            isExtended= false;
            parameter = new byte[119];
        }

        parameter[0] = (byte)CommManager.diffServerTypeToInt(serverConfig.getServerType());
        parameter[1] = (byte)serverConfig.networkType.getValue();
        parameter[2] = (byte)(serverConfig.versionParts[0]>>8);
        parameter[3] = (byte)(serverConfig.versionParts[0]);
        parameter[4] = (byte)(serverConfig.versionParts[1]);
        parameter[5] = (byte)serverConfig.getChannel();

        System.arraycopy(serverConfig.address, 0, parameter, 6, 4);

        parameter[10] = (byte)((short)serverConfig.getPort()>>8);
        parameter[11] = (byte)(serverConfig.getPort());
        parameter[12] = (byte)(serverConfig.enabled ? 1 : 0);

        for (int i = 0; i < 16; i++)
        {
            parameter[i+13] = (byte)getStatus().deviceId[i];
        }

        for (int i = 0; i < 30; i++)
        {
            parameter[i+29] = (byte)getStatus().hostBuffer[i];
            parameter[i+89] = (byte)getStatus().apn[i];
        }


        for (int i = 0; i < 29; i++)
        {
            parameter[i+59] = (byte)getStatus().encodedCredentials[i];
        }

        parameter[88] = (byte)0x00;

        //extend info
        if(getRoverInfo().isLocked() && (((int)getRoverInfo().getStatus().thirdCode & CommandCodes.ThirdCommand.GS_COMMAND.getCode())==CommandCodes.ThirdCommand.GS_COMMAND.getCode()))
        {
            parameter[119] = (byte)(getStatus().useHostName ? 1 : 0);

            for (int i = 0; i < 40; i++) //120~159
            {
                parameter[i+120] = (byte)getStatus().hostName[i];
            }
        }

        if(getStatus().encodedCredentials.length >=30 && isExtended)//new 190
        {
            parameter[87] = (byte)0x00;
            parameter[88] = (byte)0xAA;

            for (int i = 0; i < 30; i++) //160
            {
                parameter[i+160] = (byte)getStatus().encodedCredentials[i+28];
            }
            parameter[189] = (byte)0x00;
        }

        byte[] send_buffer;
        send_buffer = buildCommand("$$GC", parameter);
        byte[] receive_buffer = new byte[1024];
        return sendCommand(send_buffer, receive_buffer, 4000, 3000);
    }

    private boolean readVersionConfig(boolean showLinkMode)
    {
        m_IdLength = IdLength.Eight.getLength();

        byte[] result_buf =  new byte[1024];

        if (!sendCommand(buildCommand("$$VC", new byte[]{}), result_buf, 4000, 2000))
        {
            return false;
        }
        else
        {
            getRoverInfo().setSerial("");

            for (int i = 6 ; i < 6 + m_IdLength; i++)
            {
                getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
            }

            getRoverInfo().setHardwareVersion(((double)((int)(result_buf[6 + m_IdLength + 5])&0xff))/ 10);
            getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + m_IdLength + 6])&0xff))/ 10);
            int lan = (int)(result_buf[6 + m_IdLength + 7])&0xff;
            if(lan==0)
                getRoverInfo().setLanguage(ReceiverLanguage.English);
            else if (lan==1)
                getRoverInfo().setLanguage(ReceiverLanguage.Chinese);
            else
                getRoverInfo().setLanguage(ReceiverLanguage.Other);

            getRoverInfo().setModelId((int)(result_buf[6 + m_IdLength + 8])&0xff);
            getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + m_IdLength + 9])&0xff));

            int mode = (int)(result_buf[6 + m_IdLength + 15])&0xff;
            getRoverInfo().setWorkMode(EnumWorkMode.forValue(mode));

            if (showLinkMode)
            {
                int link_mode = (int)(result_buf[6 + m_IdLength + 16])&0xff;
                getRoverInfo().setDataLinkMode(DataLinKMode.forValue(link_mode));
            }

            getRoverInfo().setBaud((int)(result_buf[6 + m_IdLength + 17])&0xff);
            getRoverInfo().setSlot((int)(result_buf[6 + m_IdLength + 18])&0xff);
            getRoverInfo().setTimeout((double)((int)(result_buf[6 + m_IdLength + 19])&0xff));
            getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + m_IdLength + 20])&0xff));
            getRoverInfo().setAltitude((double)((int)(result_buf[6 + m_IdLength + 21])&0xff));
            getRoverInfo().getModemStatus().errorCode = ModemStatus.ErrorCode.fromCode((int)(result_buf[6 + m_IdLength + 33])&0xff);
            if(result_buf[6 + m_IdLength + 34] == 1 || result_buf[6 + m_IdLength + 34] == 2)
                getRoverInfo().setAccuracy(Priority.fromValue((int)(result_buf[6 + m_IdLength + 34])&0xff));
            else
                getRoverInfo().setAccuracy(Priority.HIGH);

            if(getRoverInfo().getModemStatus().errorCode != ModemStatus.ErrorCode.None)
            {
                getRoverInfo().getModemStatus().text = "";
                for (int i = 6 + m_IdLength +22; i < 6 + m_IdLength + 29 ; i++)
                {
                    getRoverInfo().getModemStatus().text = getRoverInfo().getModemStatus().text + (char)((int)(result_buf[i]&0xFF));
                }
                getRoverInfo().getModemStatus().maxValue = (double)((int)(result_buf[6 + m_IdLength+29])&0xff)/10;
                getRoverInfo().getModemStatus().minValue = (double)((int)(result_buf[6 + m_IdLength+30])&0xff)/10;
                getRoverInfo().getModemStatus().modemType = ModemStatus.ModemType.fromCode((int)(result_buf[6 + m_IdLength + 31])&0xff);
                getRoverInfo().getModemStatus().signalLevel = ModemStatus.SignalLevel.fromCode((int)(result_buf[6 + m_IdLength + 32])&0xff);
            }
            else
            {
                getRoverInfo().getModemStatus().reset();
            }

            getRoverInfo().getReceiverData().reset();
            int functionIndexA =  6 + m_IdLength + 36;
            int functionIndexB =  6 + m_IdLength + 37;
            int functionIndexC = 6 + m_IdLength + 38;
            getRoverInfo().getReceiverData().hasCorrection = (result_buf[functionIndexC] >> 4 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasRtk = (result_buf[functionIndexC] >> 5 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasBeidou = (result_buf[functionIndexC] >> 6 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGlonass = (result_buf[functionIndexC] >> 7 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGps = (result_buf[functionIndexB] & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasSbas = (result_buf[functionIndexB] >> 1 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGalileo = (result_buf[functionIndexB] >> 2 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasQzss = (result_buf[functionIndexB] >> 3 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasImu = (result_buf[functionIndexB] >> 4 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasWifi =(result_buf[functionIndexB] >> 5 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasRadio =(result_buf[functionIndexB] >> 6 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasFixedSolution =(result_buf[functionIndexB] >> 7 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasBluetooth =(result_buf[functionIndexA] & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasTilt =(result_buf[functionIndexA] >> 1 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasEncryption = (result_buf[functionIndexA] >> 2 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().enabledA = (result_buf[functionIndexA] >> 3 & 1) ==0? true:false;
            getRoverInfo().getReceiverData().enabledB = (result_buf[functionIndexA] >> 4 & 1) ==0? true:false;
            getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode((int)(result_buf[6 + m_IdLength + 8])&0xff);
            return true;
        }
    }

    private boolean readSettingsCompat(boolean showLinkMode)
    {
        byte[] send_buffer = buildCommand("$$SI", new byte[]{});
        byte[] result_buf =  new byte[1024];

        if (!sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            return false;
        }
        else
        {
            if (result_buf[6 + 0] == 0)
            {
                m_IdLength = IdLength.Eight.getLength();
                if (!sendCommand(buildCommand("$$VC", new byte[]{}), result_buf, 4000, 2000))
                {
                    return false;
                }
                else
                {
                    getRoverInfo().setSerial("");
                    for (int i = 6 ; i < 6 + m_IdLength; i++)
                    {
                        getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                    }

                    getRoverInfo().setHardwareVersion(((double)((int)(result_buf[6 + m_IdLength + 5])&0xff))/ 10);
                    getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + m_IdLength + 6])&0xff))/ 10);
                    int lan = (int)(result_buf[6 + m_IdLength + 7])&0xff;
                    if(lan==0)
                        getRoverInfo().setLanguage(ReceiverLanguage.English);
                    else if (lan==1)
                        getRoverInfo().setLanguage(ReceiverLanguage.Chinese);
                    else
                        getRoverInfo().setLanguage(ReceiverLanguage.Other);

                    getRoverInfo().setModelId((int)(result_buf[6 + m_IdLength + 8])&0xff);
                    getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + m_IdLength + 9])&0xff));

                    int mode = (int)(result_buf[6 + m_IdLength + 15])&0xff;
                    getRoverInfo().setWorkMode(EnumWorkMode.forValue(mode));

                    if (showLinkMode)
                    {
                        int link_mode = (int)(result_buf[6 + m_IdLength + 16])&0xff;
                        getRoverInfo().setDataLinkMode(DataLinKMode.forValue(link_mode));
                    }

                    getRoverInfo().setBaud((int)(result_buf[6 + m_IdLength + 17])&0xff);
                    getRoverInfo().setSlot((int)(result_buf[6 + m_IdLength + 18])&0xff);
                    getRoverInfo().setTimeout((double)((int)(result_buf[6 + m_IdLength + 19])&0xff));
                    getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + m_IdLength + 20])&0xff));
                    getRoverInfo().setAltitude((double)((int)(result_buf[6 + m_IdLength + 21])&0xff));
                    getRoverInfo().getModemStatus().errorCode = ModemStatus.ErrorCode.fromCode((int)(result_buf[6 + m_IdLength + 33])&0xff);
                    if(result_buf[6 + m_IdLength + 34] == 1 || result_buf[6 + m_IdLength + 34] == 2)
                        getRoverInfo().setAccuracy(Priority.fromValue((int)(result_buf[6 + m_IdLength + 34])&0xff));
                    else
                        getRoverInfo().setAccuracy(Priority.HIGH);

                    if(getRoverInfo().getModemStatus().errorCode != ModemStatus.ErrorCode.None)
                    {
                        getRoverInfo().getModemStatus().text = "";
                        for (int i = 6 + m_IdLength +22; i < 6 + m_IdLength + 29 ; i++)
                        {
                            getRoverInfo().getModemStatus().text = getRoverInfo().getModemStatus().text + (char)((int)(result_buf[i]&0xFF));
                        }
                        getRoverInfo().getModemStatus().maxValue = (double)((int)(result_buf[6 + m_IdLength+29])&0xff)/10;
                        getRoverInfo().getModemStatus().minValue = (double)((int)(result_buf[6 + m_IdLength+30])&0xff)/10;
                        getRoverInfo().getModemStatus().modemType = ModemStatus.ModemType.fromCode((int)(result_buf[6 + m_IdLength + 31])&0xff);
                        getRoverInfo().getModemStatus().signalLevel = ModemStatus.SignalLevel.fromCode((int)(result_buf[6 + m_IdLength + 32])&0xff);
                    }
                    else
                    {
                        getRoverInfo().getModemStatus().reset();
                    }

                    if(isSeriesC())
                    {
                        int functionIndexA =  6 + m_IdLength + 36;
                        int functionIndexB =  6 + m_IdLength + 37;
                        int functionIndexC = 6 + m_IdLength + 38;
                        getRoverInfo().getReceiverData().hasCorrection = (result_buf[functionIndexC] >> 4 & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasRtk = (result_buf[functionIndexC] >> 5 & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasBeidou = (result_buf[functionIndexC] >> 6 & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasGlonass = (result_buf[functionIndexC] >> 7 & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasGps = (result_buf[functionIndexB] & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasSbas = (result_buf[functionIndexB] >> 1 & 1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasGalileo = (result_buf[functionIndexB] >> 2 &1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasQzss = (result_buf[functionIndexB] >> 3 &1) ==1? true:false;
                        getRoverInfo().getReceiverData().hasImu = (result_buf[functionIndexB] >> 4 &1) ==1? true:false;

                        if(getRoverInfo().needsModeCheck())
                        {
                            getRoverInfo().getReceiverData().hasWifi =(result_buf[functionIndexB] >> 5 &1) ==1? true:false;
                            getRoverInfo().getReceiverData().hasRadio =(result_buf[functionIndexB] >> 6 &1) ==1? true:false;
                            getRoverInfo().getReceiverData().hasFixedSolution =(result_buf[functionIndexB] >> 7 &1) ==1? true:false;
                            getRoverInfo().getReceiverData().hasBluetooth =(result_buf[functionIndexA] & 1) ==1? true:false;
                            getRoverInfo().getReceiverData().hasTilt =(result_buf[functionIndexA] >> 1 & 1) ==1? true:false;
                            getRoverInfo().getReceiverData().hasEncryption = (result_buf[functionIndexA] >> 2 & 1) ==1? true:false;
                            getRoverInfo().getReceiverData().enabledA = (result_buf[functionIndexA] >> 3 & 1) ==0? true:false;
                            getRoverInfo().getReceiverData().enabledB = (result_buf[functionIndexA] >> 4 & 1) ==0? true:false;
                            getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode((int)(result_buf[6 + m_IdLength + 8])&0xff);
                        }
                        else
                        {
                            getRoverInfo().getReceiverData().hasWifi = isVersion9() || isVersion91();
                            getRoverInfo().getReceiverData().hasRadio = false;
                            getRoverInfo().getReceiverData().hasFixedSolution = false;
                            getRoverInfo().getReceiverData().hasBluetooth = isVersion9() || isVersion91();
                            getRoverInfo().getReceiverData().hasTilt = this.isVersionAtLeast9();
                            getRoverInfo().getReceiverData().hasEncryption = isVersion81()||isVersion92()?false:true;
                            getRoverInfo().getReceiverData().enabledA = true;
                            getRoverInfo().getReceiverData().enabledB = true;
                            int modelIndex = (int)(result_buf[functionIndexC] & 15);
                            if(modelIndex>0 && modelIndex<7)
                                modelIndex = modelIndex+9;
                            else if(modelIndex>=7)
                                modelIndex = modelIndex+13;
                            getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode(modelIndex);
                        }
                    }
                    else
                    {
                        getRoverInfo().getReceiverData().reset();
                        getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode((int)(result_buf[6 + m_IdLength + 8])&0xff);
                    }

                    return true;
                }
            }
            else
            {
                m_IdLength = IdLength.Seven.getLength();
                getRoverInfo().setSerial("");
                for (int i = 6 ; i < 6 + m_IdLength; i++)
                {
                    getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                }

                getRoverInfo().setHardwareVersion(((double)((int)(result_buf[6 + m_IdLength])&0xff))/ 10);
                getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + m_IdLength + 1])&0xff))/ 10);
                getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + m_IdLength + 2])&0xff));

                int mode = (int)(result_buf[6 + m_IdLength + 3])&0xff;
                getRoverInfo().setWorkMode(EnumWorkMode.forValue(mode));

                if (showLinkMode)
                {
                    int link_mode = (int)(result_buf[6 + m_IdLength + 4])&0xff;
                    getRoverInfo().setDataLinkMode(DataLinKMode.forValue(link_mode));
                }

                getRoverInfo().setBaud((int)(result_buf[6 + m_IdLength + 5])&0xff);
                getRoverInfo().setSlot((int)(result_buf[6 + m_IdLength + 6])&0xff);
                getRoverInfo().setTimeout((double)((int)(result_buf[6 + m_IdLength + 7])&0xff));
                getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + m_IdLength + 8])&0xff));
                getRoverInfo().setAltitude((double)((int)(result_buf[6 + m_IdLength + 9])&0xff));
                getRoverInfo().getModemStatus().errorCode = ModemStatus.ErrorCode.fromCode((int)(result_buf[6 + m_IdLength + 21])&0xff);
                if(result_buf[6 + m_IdLength + 22] == 1 || result_buf[6 + m_IdLength + 22] == 2)
                    getRoverInfo().setAccuracy(Priority.fromValue((int)(result_buf[6 + m_IdLength + 22])&0xff));
                else
                    getRoverInfo().setAccuracy(Priority.HIGH);

                if(getRoverInfo().getModemStatus().errorCode != ModemStatus.ErrorCode.None)
                {
                    getRoverInfo().getModemStatus().text = "";
                    for (int i = 6 + m_IdLength + 10; i < 6 + m_IdLength + 17 ; i++)
                    {
                        getRoverInfo().getModemStatus().text = getRoverInfo().getModemStatus().text + (char)((int)(result_buf[i]&0xFF));
                    }
                    getRoverInfo().getModemStatus().maxValue = (double)((int)(result_buf[6 + m_IdLength + 17])&0xff)/10;
                    getRoverInfo().getModemStatus().minValue = (double)((int)(result_buf[6 + m_IdLength + 18])&0xff)/10;
                    getRoverInfo().getModemStatus().modemType = ModemStatus.ModemType.fromCode((int)(result_buf[6 + m_IdLength + 19])&0xff);
                    getRoverInfo().getModemStatus().signalLevel = ModemStatus.SignalLevel.fromCode((int)(result_buf[6 + m_IdLength + 20])&0xff);
                }
                else
                {
                    getRoverInfo().getModemStatus().reset();
                }

                if(isSeriesC())
                {
                    int functionIndexA =  6 + m_IdLength + 25;
                    int functionIndexB =  6 + m_IdLength + 26;
                    getRoverInfo().getReceiverData().hasGps = (result_buf[functionIndexA] & 1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasSbas = (result_buf[functionIndexA] >> 1 & 1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasGalileo = (result_buf[functionIndexA] >> 2 &1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasQzss = (result_buf[functionIndexA] >> 3 &1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasImu = (result_buf[functionIndexA] >> 4 &1) ==1? true:false;
                    getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode((int)(result_buf[functionIndexB] & 15)); //0x0F
                    getRoverInfo().getReceiverData().hasCorrection = (result_buf[functionIndexB] >> 4 & 1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasRtk = (result_buf[functionIndexB] >> 5 & 1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasBeidou = (result_buf[functionIndexB] >> 6 & 1) ==1? true:false;
                    getRoverInfo().getReceiverData().hasGlonass = (result_buf[functionIndexB] >> 7 & 1) ==1? true:false;
                }
                return true;
            }
        }
    }

    private boolean writeSettingsCompat()
    {
        byte[] parameters = new byte[7];

        parameters[0] = (byte)getRoverInfo().getWorkMode().getValue();    //work mode
        parameters[1] = (byte)getRoverInfo().getDataLinkMode().getValue();//data link
        parameters[2] = (byte)getRoverInfo().getBaud();   //baud
        parameters[3] = (byte)getRoverInfo().getSlot();   //slot
        parameters[4] = (byte)getRoverInfo().getModemStatus().signalLevel.getValue();  //signal threshold
        parameters[5] = (byte)getRoverInfo().getAccuracy().getValue();
        parameters[6] = (byte)0xFF;

        byte[] result_buf;
        byte[] command_buffer;
        result_buf = new byte[1024];
        if (m_IdLength == IdLength.Eight.getLength())
        {
            command_buffer = buildCommand("$$VC", parameters);
            return sendCommand(command_buffer, result_buf, 5000, 3000);
        }
        else
        {
            command_buffer = buildCommand("$$SI", parameters);
            return sendCommand(command_buffer, result_buf, 5000, 3000);
        }
    }

    private boolean readConfigCompat()
    {
        byte[] command_buffer = buildCommand("$$GC", new byte[]{});
        byte[] result_buf =  new byte[1024];

        if (!sendCommand(command_buffer, result_buf, 4000, 2000))
        {
            return false;
        }
        else
        {
            int len = ByteUtil.readUnsignedShort(result_buf, 4);
            getStatus().setServerType(CommManager.intToDiffServerType((int)(result_buf[6 + 0])&0xff));
            getStatus().networkType = DiffServerConfig.NetworkType.fromValue((int)(result_buf[6 + 1])&0xff);
            byte[] temp = new byte[2];
            temp[0] = result_buf[6 + 3];
            temp[1] = result_buf[6 + 2];
            getStatus().versionParts[0] = ByteUtil.readUnsignedShort(temp, 0);
            getStatus().versionParts[1] = (int)(result_buf[6 + 4])&0xff;
            getStatus().setChannel((int)(result_buf[6 + 5])&0xff);

            System.arraycopy(result_buf, 12, getStatus().address, 0, 4);

            temp[0] = result_buf[6 + 11];
            temp[1] = result_buf[6 + 10];
            getStatus().setPort(ByteUtil.readUnsignedShort(temp, 0));

            getStatus().enabled = result_buf[6 + 12] == 1;

            for (int i = 0; i < 16; i++)
            {
                getStatus().deviceId[i] = (char)((int)(result_buf[19 + i]&0xff));
            }

            Arrays.fill(getStatus().hostBuffer, 0, 30, '\0');
            char[] buffer = new char[30];
            for (int i = 0; i < 30; i++)
            {
                getStatus().hostBuffer[i] =  (char)((int)(result_buf[35 + i]&0xff));
                buffer[i] =  (char)((int)(result_buf[65 + i]&0xff));
                getStatus().apn[i] = (char)((int)(result_buf[95 + i]&0xff));
            }

            if(len > 160)
                ExtendedFrame = true;
            else
                ExtendedFrame = false;

            if(buffer[28] == '\0' && buffer[29] == 0xAA)
            {
                getStatus().encodedCredentials = new char[58];
                System.arraycopy(buffer, 0, getStatus().encodedCredentials, 0, 30);
                for(int i = 0 ; i < 30 ; i++)
                {
                    getStatus().encodedCredentials[i+28] = (char)((int)(result_buf[166 + i]&0xff));
                }
            }
            else
            {
                // Without the marker the block holds 29 chars and a terminator, as
                // DiffServerConfig keeps short credentials, so the writers leave the extended block.
                getStatus().encodedCredentials = new char[29];
                System.arraycopy(buffer, 0, getStatus().encodedCredentials, 0, 29);
            }

            if(len > 125)
            {
                getStatus().useHostName = result_buf[6+119] == 1;
                char[] hostNameBuffer = new char[40];
                for (int i = 120; i < 160; i++)
                {
                    hostNameBuffer[i-120] =  (char)((int)(result_buf[6+i]&0xff));
                }
                getStatus().setHostName(new String(hostNameBuffer));
            }

            return true;
        }
    }

    private boolean writeConfigCompat()
    {

        DiffServerConfig serverConfig = getStatus();
        byte[] parameter;
        boolean isExtended = false;

        if(getRoverInfo().isLocked() && (((int)getRoverInfo().getStatus().thirdCode & CommandCodes.ThirdCommand.GS_COMMAND.getCode())==CommandCodes.ThirdCommand.GS_COMMAND.getCode()))
        {
            if(ExtendedFrame)
            {
                isExtended= true;
                parameter = new byte[190]; //now need to write "0xAA" && userName/Password
            }
            else
            {
                if(getStatus().encodedCredentials.length >=30)
                    return false;
                else
                    parameter = new byte[160];
            }

        }
        else
        {
            isExtended= false;
            parameter = new byte[119];
        }

        parameter[0] = (byte)CommManager.diffServerTypeToInt(serverConfig.getServerType());
        parameter[1] = (byte)serverConfig.networkType.getValue();
        parameter[2] = (byte)(serverConfig.versionParts[0]>>8);
        parameter[3] = (byte)(serverConfig.versionParts[0]);
        parameter[4] = (byte)(serverConfig.versionParts[1]);
        parameter[5] = (byte)serverConfig.getChannel();

        System.arraycopy(serverConfig.address, 0, parameter, 6, 4);

        parameter[10] = (byte)((short)serverConfig.getPort()>>8);
        parameter[11] = (byte)(serverConfig.getPort());
        parameter[12] = (byte)(serverConfig.enabled ? 1 : 0);

        for (int i = 0; i < 16; i++)
        {
            parameter[i+13] = (byte)getStatus().deviceId[i];
        }

        for (int i = 0; i < 30; i++)
        {
            parameter[i+29] = (byte)getStatus().hostBuffer[i];
            parameter[i+89] = (byte)getStatus().apn[i];
        }


        for (int i = 0; i < 29; i++)
        {
            parameter[i+59] = (byte)getStatus().encodedCredentials[i];
        }

        parameter[88] = (byte)0x00;

        //extend info
        if(getRoverInfo().isLocked() && (((int)getRoverInfo().getStatus().thirdCode & CommandCodes.ThirdCommand.GS_COMMAND.getCode())==CommandCodes.ThirdCommand.GS_COMMAND.getCode()))
        {
            parameter[119] = (byte)(getStatus().useHostName ? 1 : 0);

            for (int i = 0; i < 40; i++) //120~159
            {
                parameter[i+120] = (byte)getStatus().hostName[i];
            }
        }

        if(getStatus().encodedCredentials.length >=30 && isExtended)//new 190
        {
            parameter[87] = (byte)0x00;
            parameter[88] = (byte)0xAA;

            for (int i = 0; i < 29; i++) //160
            {
                parameter[i+160] = (byte)getStatus().encodedCredentials[i+28];
            }
            parameter[189] = (byte)0x00;
        }

        byte[] send_buffer;
        send_buffer = buildCommand("$$GC", parameter);

        byte[] receive_buffer =  new byte[1024];

        return sendCommand(send_buffer, receive_buffer, 5000, 3000);
    }

    public final boolean startStaticRecord(short interval, String fileName, ValueHolder<Integer> errorCode)
    {
        errorCode.value = -1;
        byte[] parameters = new byte[10];

        if (fileName != null && !fileName.equals(""))
        {
            int count = Math.min(fileName.length(), 8);
            try
            {
                byte[] nameBytes = fileName.getBytes("US-ASCII");
                for (int i = 0; i < count; i++)
                {
                    parameters[i] = nameBytes[i];
                }
                // pad the 8 byte name with spaces
                for (int i = count; i < 8; i++)
                {
                    parameters[i] = 32;
                }
            }
            catch (Exception ex)
            {
                CommLogger.logError(ex, "ProtocolZhdGps -> static_Start");
            }
        }
        else
        {
            for (int i = 0; i < parameters.length; i++)
            {
                parameters[i] = (byte)0xFF;
            }
        }

        byte[] intervalBytes = ByteUtil.toBytes(interval);
        parameters[8] = intervalBytes[0];
        parameters[9] = intervalBytes[1];

        byte[] send_buffer = buildCommand("$$FC", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 5000, 5000))
        {
            errorCode.value = (int)(result_buf[6])&0xff;
            return true;
        }
        return false;
    }

    public final boolean stopStaticRecord()
    {
        return sendCommand(buildCommand("$$FS", new byte[0]), new byte[1024], 6000, 4000);
    }

    public final boolean listFiles(int index, int fileType, ArrayList<FileInfo> files, ValueHolder<Integer> count)
    {
        byte[] parameters = new byte[3];
        parameters[0] = (byte)fileType;
        System.arraycopy(ByteUtil.toBytes(index), 0, parameters, 1, 2);

        byte[] send_buffer = buildCommand("$$FM", parameters);
        char[] nameChars = new char[8];
        char[] extChars = new char[3];
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 5000, 3000))
        {
            // every file entry takes 32 bytes
            count.value = (((int)(result_buf[5])&0xff) * 256 + ((int)(result_buf[4])&0xff)) / 32;

            for (int n = 0; n < count.value.intValue(); n++)
            {
                for (int k = 0; k < 8; k++)
                {
                    if (k < 3)
                    {
                        extChars[k] = (char)((int)(result_buf[n * 32 + 14 + k])&0xff);
                    }
                    nameChars[k] = (char)((int)(result_buf[n * 32 + 6 + k])&0xff);
                }

                String name = String.format("%1$s.%2$s", new String(nameChars).trim(), new String(extChars).trim());

                int time = ByteUtil.readUnsignedShort(result_buf, n * 32 + 20);
                int date = ByteUtil.readUnsignedShort(result_buf, n * 32 + 22);

                int day = date & 0x1f;
                int month = (date & 0x1e0) >> 5;
                int year = (date & 0xfe00) >> 9;
                int second = (time & 0x1f) * 2;
                int minute = (time & 0x7e0) >> 5;
                int hour = (time & 0xf800) >> 11;

                if (day < 1 || day > 31)
                {
                    day = 1;
                }
                if (month < 1 || month > 12)
                {
                    month = 1;
                }
                if (year < 0 || year > 127)
                {
                    year = 1;
                }
                if (second < 0 || second > 58)
                {
                    second = 0;
                }
                if (minute < 0 || minute > 59)
                {
                    minute = 0;
                }
                if (hour < 0 || hour > 23)
                {
                    hour = 0;
                }

                Date fileDate = new Date(year + 80, month - 1, day, hour, minute, second);
                int size = (int)ByteUtil.readUnsignedInt(result_buf, n * 32 + 34);
                files.add(new FileInfo(name, fileDate, size));
            }
            return true;
        }
        return false;
    }

    public final boolean deleteFiles(String[] names, ValueHolder<Integer> errorCode)
    {
        errorCode.value = -1;
        byte[] parameters = new byte[0];

        if (names != null && names.length > 0)
        {
            if (names.length > 8)
            {
                return false;
            }

            parameters = new byte[names.length * 8];
            int offset = 0;
            for (String name : names)
            {
                int count = Math.min(name.length(), 8);
                try
                {
                    byte[] nameBytes = name.getBytes("US-ASCII");
                    for (int i = 0; i < count; i++)
                    {
                        parameters[offset + i] = nameBytes[i];
                    }
                    for (int i = count; i < 8; i++)
                    {
                        parameters[offset + i] = 32;
                    }
                    offset += 8;
                }
                catch (Exception ex)
                {
                    CommLogger.logError(ex, "ProtocolZhdGps -> static_DeleteFile");
                }
            }
        }

        byte[] send_buffer = buildCommand("$$FD", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 60000, 60000))
        {
            errorCode.value = (int)(result_buf[6])&0xff;
            return true;
        }
        return false;
    }

    public final boolean writeFileFlags(int flagA, int flagB)
    {
        byte[] parameters = new byte[2];
        parameters[0] = (byte)flagA;
        parameters[1] = (byte)flagB;
        return sendCommand(buildCommand("$$FJ", parameters), new byte[1024], 6000, 3000);
    }

    public final boolean readFileFlags(ValueHolder<Integer> flagA, ValueHolder<Integer> flagB)
    {
        byte[] result_buf = new byte[1024];

        if (sendCommand(buildCommand("$$FJ", new byte[0]), result_buf, 6000, 4000))
        {
            flagA.value = (int)(result_buf[6])&0xff;
            flagB.value = (int)(result_buf[7])&0xff;
            return true;
        }
        return false;
    }

    public final boolean readStaticStatus(ValueHolder<String> fileName, ValueHolder<Date> startTime, ValueHolder<Integer> recordTime, ValueHolder<Integer> fileSize, ValueHolder<Boolean> recording)
    {
        byte[] result_buf = new byte[1024];

        if (sendCommand(buildCommand("$$FC", new byte[0]), result_buf, 6000, 4000))
        {
            char[] nameChars = new char[8];
            for (int i = 0; i < 8; i++)
            {
                nameChars[i] = (char)((int)(result_buf[6 + i])&0xff);
            }
            fileName.value = ByteUtil.trimChars(ByteUtil.trimChars(new String(nameChars), "\0".toCharArray()), " ".toCharArray());
            recording.value = result_buf[14] == 1;
            fileSize.value = ((int)(result_buf[18])&0xff) + ((int)(result_buf[17])&0xff) * 256 + ((int)(result_buf[16])&0xff) * 256 * 256
                    + ((int)(result_buf[15])&0xff) * 256 * 256 * 256;

            byte[] temp = new byte[2];
            temp[0] = result_buf[20];
            temp[1] = result_buf[19];
            int date = ByteUtil.readUnsignedShort(temp, 0);
            temp[0] = result_buf[22];
            temp[1] = result_buf[21];
            int time = ByteUtil.readUnsignedShort(temp, 0);

            recordTime.value = ((int)(result_buf[26])&0xff) + ((int)(result_buf[25])&0xff) * 256 + ((int)(result_buf[24])&0xff) * 256 * 256
                    + ((int)(result_buf[23])&0xff) * 256 * 256 * 256;

            int day = date & 0x1f;
            int month = (date & 0x1e0) >> 5;
            int year = (date & 0xfe00) >> 9;
            int second = (time & 0x1f) * 2;
            int minute = (time & 0x7e0) >> 5;
            int hour = (time & 0xf800) >> 11;

            if (day < 1 || day > 31)
            {
                day = 1;
            }
            if (month < 1 || month > 12)
            {
                month = 1;
            }
            if (year < 0 || year > 127)
            {
                year = 1;
            }
            if (second < 0 || second > 58)
            {
                second = 0;
            }
            if (minute < 0 || minute > 59)
            {
                minute = 0;
            }
            if (hour < 0 || hour > 23)
            {
                hour = 0;
            }

            year += 1980;
            int localHour = hour + 8;     // Date carries 24 or more into the next day
            startTime.value = new Date(year - 1900, month - 1, day, localHour, minute, second);
            return true;
        }
        return false;
    }

    public final boolean readId()
    {
        if (m_IdLength == IdLength.Eight.getLength())
        {
            byte[] send_buffer = buildCommand("$$VC", new byte[0]);
            byte[] result_buf = new byte[1024];

            if (sendCommand(send_buffer, result_buf, 4000, 2000))
            {
                getRoverInfo().setSerial("");
                for (int i = 6; i < 6 + m_IdLength; i++)
                {
                    getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                }
                return true;
            }
            return false;
        }

        byte[] send_buffer = buildCommand("$$Wr", new byte[0]);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            byte[] decoded = new byte[19];
            for (int i = 7; i < 26; i++)
            {
                decoded[i - 7] = (byte)(result_buf[i] ^ 0xaa);
            }

            try
            {
                getRoverInfo().setSerial(new String(decoded, 0, 7, "US-ASCII"));
            }
            catch (Exception ex)
            {
                CommLogger.logError(ex, "ProtocolZhdGps -> getID");
            }

            if (getRoverInfo().getSerial().equals(""))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean readEndDay()
    {
        byte[] result_buf = new byte[1024];

        if (m_IdLength == IdLength.Eight.getLength())
        {
            if (sendCommand(buildCommand("$$VC", new byte[0]), result_buf, 4000, 2000))
            {
                getRoverInfo().setSerial("");
                for (int i = 6; i < 6 + m_IdLength; i++)
                {
                    getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
                }

                int year = ((int)(result_buf[6 + m_IdLength])&0xff) * 100 + ((int)(result_buf[6 + m_IdLength + 1])&0xff);
                int month = (int)(result_buf[6 + m_IdLength + 2])&0xff;
                int day = (int)(result_buf[6 + m_IdLength + 3])&0xff;

                if (year < 1970 || year > 2999)
                {
                    year = 1970;
                }
                if (month < 1 || month > 12)
                {
                    month = 1;
                }
                if (day < 1 || day > 31)
                {
                    day = 1;
                }

                try
                {
                    getRoverInfo().setTime(new Date(year - 1900, month - 1, day, 23, 59, 59));
                }
                catch (Exception ex)
                {
                    CommLogger.logError(ex, "ProtocolZhdGps -> getEndDay");
                    getRoverInfo().setTime(new Date(0L));
                }

                CommManager.deviceTime = getRoverInfo().getTime();
                return true;
            }
            return false;
        }

        if (sendCommand(buildCommand("$$Wr", new byte[0]), result_buf, 4000, 2000))
        {
            // the reply is masked with 0xAA
            for (int i = 7; i < 26; i++)
            {
                result_buf[i] ^= 0xaa;
            }

            char[] serial = new char[7];
            serial[0] = (char)((int)(result_buf[7])&0xff);
            if (serial[0] == '\u00aa')
            {
                serial[0] = '0';
            }
            serial[1] = (char)((int)(result_buf[8])&0xff);
            serial[2] = (char)((int)(result_buf[9])&0xff);
            serial[3] = (char)((int)(result_buf[10])&0xff);
            serial[4] = (char)((int)(result_buf[11])&0xff);
            serial[5] = (char)((int)(result_buf[12])&0xff);
            serial[6] = (char)((int)(result_buf[13])&0xff);
            getRoverInfo().setSerial(new String(serial));

            byte xorSum = 0;
            int sum = 0;
            for (int i = 7; i < 18; i++)
            {
                xorSum ^= result_buf[i];
                sum += (int)(result_buf[i])&0xff;
            }

            int expectedSum = ((int)(result_buf[19])&0xff) * 256 + ((int)(result_buf[20])&0xff);

            if (xorSum == result_buf[18] && sum == expectedSum)
            {
                int year = ((int)(result_buf[14])&0xff) * 256 + ((int)(result_buf[15])&0xff);
                byte month = result_buf[16];
                byte day = result_buf[17];

                if (year < 1970 || year > 2999)
                {
                    year = 1970;
                }
                if (month < 1 || month > 12)
                {
                    month = 1;
                }
                if (day < 1 || day > 31)
                {
                    day = 1;
                }

                try
                {
                    getRoverInfo().setTime(new Date(year - 1900, month - 1, day, 23, 59, 59));
                }
                catch (Exception ex)
                {
                    CommLogger.logError(ex, "ProtocolZhdGps -> getEndDay");
                    getRoverInfo().setTime(new Date(0L));
                }

                CommManager.deviceTime = getRoverInfo().getTime();
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean registerCode(String code, ValueHolder<Integer> errorCode)
    {
        errorCode.value = -1;
        String trimmed = code.replace(" ", "");
        byte[] parameters;

        if (m_IdLength != IdLength.Eight.getLength())
        {
            if (trimmed.length() != 21)
            {
                errorCode.value = -2;
                return false;
            }

            try
            {
                byte[] codeBytes = new byte[7];
                for (int i = 0; i < 7; i++)
                {
                    codeBytes[i] = (byte)(ByteUtil.parseInt(trimmed.substring(i * 3, i * 3 + 3)) & 0xff);
                }

                byte[] serialDigits = new byte[7];
                for (int i = 0; i < 7; i++)
                {
                    serialDigits[i] = Byte.parseByte(getRoverInfo().getSerial().substring(i, i + 1));
                }

                if (codeBytes[0] != (serialDigits[0] & 0xff) + 3 * (serialDigits[2] & 0xff) + 5 * (serialDigits[4] & 0xff) + 7 * (serialDigits[6] & 0xff)
                        || codeBytes[1] != 2 * (serialDigits[1] & 0xff) + 4 * (serialDigits[3] & 0xff) + 6 * (serialDigits[5] & 0xff))
                {
                    errorCode.value = -3;
                    return false;
                }

                int check = 0;
                for (int i = 0; i < 6; i++)
                {
                    check ^= codeBytes[i];
                }

                if (codeBytes[6] != (check ^ 0xa))
                {
                    errorCode.value = -4;
                    return false;
                }

                int year = ((codeBytes[2] ^ codeBytes[0]) & 0xff) / 18 * 256 + ((codeBytes[3] ^ codeBytes[1]) & 0xff);
                int month = ((codeBytes[4] ^ codeBytes[0]) & 0xff) / 19;
                int day = ((codeBytes[5] ^ codeBytes[1]) & 0xff) / 8;

                if (year < 1970 || year > 2999)
                {
                    year = 1970;
                }
                if (month < 1 || month > 12)
                {
                    month = 1;
                }
                if (day < 1 || day > 31)
                {
                    day = 1;
                }

                getRoverInfo().setTime(new Date(year - 1900, month - 1, day, 23, 59, 59));

                parameters = new byte[20];
                if (!isSeriesA() && !isSeriesB() && !isSeriesC())
                {
                    parameters[0] = 82;
                }
                else
                {
                    parameters[0] = 0;
                }

                if (getRoverInfo().getSerial().length() != 7)
                {
                    errorCode.value = -5;
                    return false;
                }

                byte[] serialBytes = getRoverInfo().getSerial().getBytes("US-ASCII");
                System.arraycopy(serialBytes, 0, parameters, 1, serialBytes.length);
                parameters[8] = (byte)(year / 256);
                parameters[9] = (byte)(year % 256);
                parameters[10] = (byte)month;
                parameters[11] = (byte)day;
                parameters[12] = 0;

                int sum = 0;
                for (int i = 1; i <= 11; i++)
                {
                    parameters[12] ^= parameters[i];
                    sum += parameters[i] & 0xff;
                }

                parameters[13] = (byte)(sum >> 8);
                parameters[14] = (byte)(sum & 0xff);

                for (int i = 15; i <= 19; i++)
                {
                    parameters[i] = (byte)0xAA;
                }

                for (int i = 1; i <= 19; i++)
                {
                    parameters[i] ^= 0xaa;
                }
            }
            catch (Exception ex)
            {
                errorCode.value = -4;
                return false;
            }
        }
        else
        {
            if (trimmed.length() != 24)
            {
                errorCode.value = -2;
                return false;
            }

            try
            {
                parameters = trimmed.getBytes("US-ASCII");
            }
            catch (Exception ex)
            {
                errorCode.value = -4;
                return false;
            }
        }

        byte[] result_buf = new byte[1024];
        boolean result = sendCommand(buildCommand("$$Wx", parameters), result_buf, 4000, 2000);

        if (m_IdLength == IdLength.Eight.getLength() && result)
        {
            int len = ByteUtil.readUnsignedShort(result_buf, 4);
            if (len == 0 || len > 0 && result_buf[6] > 0)
            {
                errorCode.value = -4;
                result = false;
            }
        }
        return result;
    }

    public boolean sendRegisterCode(String code)
    {
        if (code != null && code.length() == 24)
        {
            if (!m_SendEnabled)
            {
                return false;
            }

            if (!(connection instanceof SerialConnection))
            {
                return false;
            }

            SerialConnection serial = (SerialConnection) connection;

            if (!serial.isOpen())
            {
                return false;
            }

            try
            {
                CommManager.getReplyState().registerResult = null;
                byte[] send_buffer = buildCommand("$$Wx", code.getBytes("US-ASCII"));
                connection.write(send_buffer, 0, send_buffer.length);

                // wait up to 11 seconds for the reply
                boolean accepted = false;
                int retries = 10;
                while (retries-- >= 0)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ex)
                    {
                        CommLogger.logException(ex);
                    }

                    if (CommManager.getReplyState().registerResult == null)
                    {
                        continue;
                    }

                    accepted = CommManager.getReplyState().registerResult.byteValue() == 0;
                    break;
                }

                if (!accepted)
                {
                    return false;
                }

                // the reply must be consumed again before the code counts as accepted
                retries = 10;
                do
                {
                    if (retries-- < 0)
                    {
                        return false;
                    }

                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ex)
                    {
                        CommLogger.logException(ex);
                    }
                }
                while (CommManager.getReplyState().registerResult != null);

                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                CommManager.getReplyState().registerResult = null;
            }
        }
        return false;
    }

    public boolean checkVersion(ValueHolder<Boolean> unsupported)
    {
        byte[] result_buf = new byte[1024];
        unsupported.value = false;

        if (sendCommand(buildCommand("$$SV", new byte[0]), result_buf, 4000, 2000))
        {
            if (((int)(result_buf[6])&0xff) == 10)
            {
                unsupported.value = true;
                return false;
            }

            getRoverInfo().setFirmwareVersion(((int)(result_buf[7])&0xff) / 10.0);

            if (getRoverInfo().getFirmwareVersion() == 0.0)
            {
                return false;
            }

            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                getRoverInfo().setHardwareVersion(1.0);
            }
            return true;
        }
        return false;
    }

    public boolean refreshVersion()
    {
        byte[] result_buf = new byte[1024];

        if (sendCommand(buildCommand("$$SV", new byte[0]), result_buf, 4000, 2000))
        {
            getRoverInfo().setFirmwareVersion(((int)(result_buf[7])&0xff) / 10.0);

            if (getRoverInfo().getFirmwareVersion() == 0.0)
            {
                return false;
            }

            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                getRoverInfo().setHardwareVersion(1.0);
            }
            return true;
        }
        return false;
    }

    public final void setDiffInput(boolean enabled)
    {
        if (getRoverInfo().hasGiCommand())
        {
            sendCommand(buildCommand("$$GI", new byte[]{(byte)(enabled ? 1 : 0)}), new byte[1024], 4000, 2000);
        }
    }

    public boolean writeMhFlag(boolean enabled)
    {
        byte[] parameters = new byte[1];
        parameters[0] = enabled ? (byte)1 : (byte)0;
        byte[] result_buf = new byte[1024];

        if (sendCommand(buildCommand("$$MH", parameters), result_buf, 2000, 1500) && result_buf[6] == 0)
        {
            return true;
        }
        return false;
    }

    public boolean sendDiffData(byte[] data, int offset, int length)
    {
        try
        {
            if (!m_SendEnabled)
            {
                return false;
            }

            ReadStatus.DataMode previousMode = CommManager.syncLock.getMode();
            CommManager.syncLock.setMode(ReadStatus.DataMode.Command);

            if (!waitForIdle(500))
            {
                CommManager.syncLock.setMode(previousMode);
            }

            int packetSize = length;
            if (DeviceManager.getInstance().getDeviceType() == EnumDeviceType.IRTK2
                    || DeviceManager.getInstance().getDeviceType() == EnumDeviceType.A12
                    || DeviceManager.getInstance().getDeviceType() == EnumDeviceType.V90
                    || DeviceManager.getInstance().getDeviceType() == EnumDeviceType.V90_PLUS)
            {
                packetSize = 699;
            }

            int count;
            for (int sent = 0; sent < length; sent += count)
            {
                count = Math.min(packetSize, length - sent);
                byte[] parameters = new byte[count + 1];
                parameters[0] = 2;
                System.arraycopy(data, sent, parameters, 1, count);
                byte[] send_buffer = buildCommand("$$GI", parameters);
                writeBytes(send_buffer, 0, send_buffer.length);
                writeLine("");
                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
            }
            return true;
        }
        catch (Exception ex)
        {
            CommLogger.logError(ex, "ProtocolZhdGps -> sendDiffData");
            return false;
        }
    }

    public final boolean readSettings()
    {
        for (int i = 0; i < 2; i++)
        {
            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                return initDevice();
            }

            if (isSeriesA())
            {
                return readBaseSettings(true);
            }

            if (isSeriesB() || isSeriesC())
            {
                return readSettingsCompat(true);
            }

            if (isVersion5x())
            {
                return readVersionConfig(true);
            }

            if (!refreshVersion())
            {
                break;
            }
        }
        return false;
    }

    public final boolean ensureReady()
    {
        for (int i = 0; i < 2; i++)
        {
            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                return readSignal();
            }

            if (isSeriesA())
            {
                return readBaseSettings(false);
            }

            if (isSeriesB() || isSeriesC())
            {
                return readSettingsCompat(false);
            }

            if (isVersion5x())
            {
                return readVersionConfig(false);
            }

            if (!refreshVersion())
            {
                break;
            }
        }
        return false;
    }

    public final boolean ensureConnected()
    {
        for (int i = 0; i < 2; i++)
        {
            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                return writeSettings(); //flag & workmode
            }

            if (isSeriesA())
            {
                return writeSettingsBlock();
            }

            if (isSeriesB() || isSeriesC() || isVersion5x())
            {
                return writeSettingsCompat();
            }

            if (!refreshVersion())
            {
                break;
            }
        }
        return false;
    }

    public final boolean readDataLink()
    {
        for (int i = 0; i < 2; i++)
        {
            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                return readLegacyDataLink();
            }

            if (isSeriesA())
            {
                return readConfig();
            }

            if (isSeriesB() || isSeriesC())
            {
                boolean result = readConfigCompat();
                if (getStatus().networkType == DiffServerConfig.NetworkType.WIFI && result)
                {
                    return readWifiConfig();
                }
                return result;
            }

            if (!refreshVersion())
            {
                break;
            }
        }
        return false;
    }

    public final boolean readVpnLink()
    {
        byte[] result_buf = new byte[1024];

        if (((isSeriesA() || isSeriesB()) && getRoverInfo().getHardwareVersion() >= 3.7 || isSeriesC())
                && sendCommand(buildCommand("$$GA", new byte[0]), result_buf, 4000, 2000))
        {
            if (((int)(result_buf[5])&0xff) * 256 + ((int)(result_buf[4])&0xff) < 100)
            {
                return false;
            }

            try
            {
                System.arraycopy(new String(result_buf, 6, 50).toCharArray(), 0, getStatus().userName, 0, 50);
                System.arraycopy(new String(result_buf, 56, 50).toCharArray(), 0, getStatus().userSecret, 0, 50);
            }
            catch (Exception ex)
            {
                CommLogger.logError(ex, "ProtocolZhdGps -> getVPNLink");
                return false;
            }
        }
        return true;
    }

    public final boolean writeDataLink()
    {
        for (int i = 0; i < 2; i++)
        {
            if (getRoverInfo().getFirmwareVersion() == 5.0)
            {
                return writeLegacyDataLink();
            }

            if (isSeriesA())
            {
                return writeConfig();
            }

            if (isSeriesB() || isSeriesC())
            {
                boolean result = writeConfigCompat();
                if (getStatus().networkType == DiffServerConfig.NetworkType.WIFI && result)
                {
                    getRoverInfo().setFlagH(true);
                    result = writeWifiConfig();
                }
                return result;
            }

            if (!refreshVersion())
            {
                break;
            }
        }
        return false;
    }

    public final boolean writeVpnLink()
    {
        //VPN link
        if (((isSeriesA() || isSeriesB()) && getRoverInfo().getHardwareVersion() >= 3.7) || isSeriesC())
        {
            byte[] vpn_buffer = new byte[100];

            for (int i = 0; i < 50; i++)
            {
                vpn_buffer[i] = (byte)getMessage().getServerConfig().userName[i];
                vpn_buffer[i + 50] = (byte)getMessage().getServerConfig().userSecret[i];
            }
            return sendCommand(buildCommand("$$GA", vpn_buffer), new byte[1024], 6000, 4000);
        }
        else
        {
            return true;
        }
    }

    //IRTK

    public final boolean readIrtkSetting()
    {
        if (!getRoverInfo().isVersionAtLeast8())
        {
            return true;
        }
        else
        {
            byte[] send_buffer = buildCommand("$$IK", new byte[]{});
            byte[] result_buf = new byte[1024];

            if (sendCommand(send_buffer, result_buf, 4000, 2000))
            {
                getRoverInfo().setDisplayLanguage(Language.fromValue((int)(result_buf[6 + 0])&0xff));
                getRoverInfo().setFlagB(result_buf[7] == 1);
                getRoverInfo().setFlagC(result_buf[8] == 1);
                getRoverInfo().setFlagD(result_buf[9] == 1);
                getRoverInfo().setFlagE(result_buf[10] == 1);

                try
                {
                    String webAddress = new String(result_buf, 11, 20, "US-ASCII").split("\u0000")[0];
                    getRoverInfo().setWebsite(webAddress);
                }
                catch (Exception ex)
                {
                    CommLogger.logError(ex, "ProtocolZhdGps -> getIRTKSetting");
                }
                byte[] temp = new byte[2];
                temp[0] = result_buf[6 + 26];
                temp[1] = result_buf[6 + 25];
                int port = ByteUtil.readUnsignedShort(temp, 0);
                getRoverInfo().setPort(port);

                int len = ((int)(result_buf[4])&0xff) + ((int)(result_buf[5])&0xff) * 256;
                if(len > 30)
                {
                    getRoverInfo().setFlagH(result_buf[6 + 28] == 1);
                    getRoverInfo().setFlagI(result_buf[6 + 30] == 1);
                    byte mode = (byte)((int)(result_buf[6 + 31])&0xff);
                    getRoverInfo().setMode(mode);
                    if(len > 31)
                    {
                        getRoverInfo().setFlagJ(result_buf[6 + 32] == 1);
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public boolean writeWifiConfig()
    {
        if(!getRoverInfo().getReceiverData().hasBluetooth)
            return true;

        byte[] result_buf =new byte[1024];

        Arrays.fill(result_buf, (byte)0);

        byte[] writeBuffer = new byte[ 1 + 30 + 30];

        DiffServerConfig serverConfig = getStatus();

        writeBuffer[0] = (byte)serverConfig.getAuthType().getValue();

        for (int i = 0; i < 30; i++)
        {
            writeBuffer[i + 1] = (byte)serverConfig.apnUser[i];
            writeBuffer[i + 1 + 30] = (byte)serverConfig.apnPassword[i];
        }

        if (sendCommand(buildCommand("$$GW", writeBuffer), result_buf, 4000, 2000))
        {
            return result_buf[6] == 0;
        }
        else
        {
            return false;
        }
    }

    public boolean readWifiConfig()
    {
        if(!getRoverInfo().getReceiverData().hasBluetooth)
            return true;

        byte[] result_buf =new byte[1024];
        Arrays.fill(result_buf, ((byte)(0x00)));

        if (sendCommand(buildCommand("$$GW", new byte[0]), result_buf, 4000, 2000))
        {
            DiffServerConfig.WifiSecurity config = DiffServerConfig.WifiSecurity.fromValue(result_buf[6]);
            String userName = new String(result_buf, 7, 30);
            String password = new String(result_buf, 37, 30);

            getStatus().setAuthType(config);
            getStatus().setApnUser(userName);
            getStatus().setApnPassword(password);

            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean readGpsSetting()
    {
        if (!isSeriesC())
        {
            return true;
        }
        else
        {

            byte[] result_buf = new byte[1024];

            if (sendCommand(buildCommand("$$IB", new byte[]{}), result_buf, 4000, 2000))
            {
                getRoverInfo().getConfig().setEnabled(result_buf[6 + 0] == 0);

                try
                {
                    getRoverInfo().getConfig().setMode(FixMode.fromValue((int)(result_buf[6 + 1])&0xff));
                    getRoverInfo().getConfig().setFormat(CorrectionFormat.fromValue((int)(result_buf[6 + 2])&0xff));
                }
                catch (Exception ex)
                {

                    getRoverInfo().getConfig().setFormat(CorrectionFormat.CMR);
                    CommLogger.logError(ex, "ProtocolZhdGps -> getGPSSetting");
                }

                getRoverInfo().getConfig().setMinElevation((int)(result_buf[6 + 3])&0xff);
                getRoverInfo().getConfig().setEnableSbas((result_buf[6+4] & 1 )== 1);
                getRoverInfo().getConfig().setEnableGlonass((result_buf[6+4] & 2 )== 2);
                getRoverInfo().getConfig().setEnableGalileo((result_buf[6+4] & 4 )== 4);
                getRoverInfo().getConfig().setRejectCount((int)(result_buf[6 + 5])&0xff);

                ObservationFilter ofilter = new ObservationFilter();
                ofilter.latitude = ByteUtil.readDouble(result_buf,6+6);
                ofilter.longitude = ByteUtil.readDouble(result_buf,6+14);
                ofilter.height = ByteUtil.readDouble(result_buf,6+22);
                getRoverInfo().getConfig().setFilter((ObservationFilter)ofilter.clone());
                getRoverInfo().getConfig().setAntennaHeight(ByteUtil.readDouble(result_buf,6+30));
                getRoverInfo().getConfig().setHeightOffset(ByteUtil.readDouble(result_buf,6+38));
                getRoverInfo().setFlagG(result_buf[6+46] == 1);

                try
                {
                    String textA = new String(result_buf, 53, 10 , "US-ASCII").trim();

                    if(textA.matches("^\\d*\\.?\\d*$"))
                    {
                        double hpaAsDouble = ByteUtil.parseDouble(textA);
                        getRoverInfo().setFirmwareVersion(ByteUtil.roundFloat(2, hpaAsDouble));
                    }
                    else
                    {
                        getRoverInfo().setTextA(textA);
                    }
                }
                catch(Exception ex)
                {
                    CommLogger.logError(ex, "ProtocolZhdGps -> getGPSSetting");
                }

                getRoverInfo().getConfig().setDualFreq((result_buf[6+57] & 1 )== 1);
                getRoverInfo().getConfig().setFallback((result_buf[6+57] & 2 )== 2);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public final boolean writeGpsSetting()
    {
        if (!isSeriesC() && !isVersion5x() && !CommManager.isQbox(CommManager.getGps().deviceType))
        {
            return true;
        }
        byte[] parameter = new byte[60];
        byte[] conv_B = ByteUtil.toBytes(getRoverInfo().getConfig().getFilter().latitude);
        byte[] conv_C = ByteUtil.toBytes(getRoverInfo().getConfig().getFilter().longitude);
        byte[] conv_D = ByteUtil.toBytes(getRoverInfo().getConfig().getFilter().height);
        byte[] conv_J = ByteUtil.toBytes(getRoverInfo().getConfig().getAntennaHeight());
        byte[] conv_K = ByteUtil.toBytes(getRoverInfo().getConfig().getHeightOffset());
        parameter[0] = (byte)(getRoverInfo().getConfig().getEnabled() ? 0 : 1);  //rate lock
        parameter[1] = (byte)getRoverInfo().getConfig().getMode().getValue();
        parameter[2] = (byte)getRoverInfo().getConfig().getFormat().getValue();
        parameter[3] = (byte)getRoverInfo().getConfig().getMinElevation();    //log_interval
        parameter[4] = (byte)(((getRoverInfo().getConfig().getEnableGalileo() ? 1 : 0) << 2) + ((getRoverInfo().getConfig().getEnableGlonass() ? 1 : 0) << 1) + (getRoverInfo().getConfig().getEnableSbas() ? 1 : 0));
        parameter[5] = (byte)getRoverInfo().getConfig().getRejectCount();    //log_format
        System.arraycopy(conv_B, 0, parameter, 6, conv_B.length);
        System.arraycopy(conv_C, 0, parameter, 14, conv_C.length);
        System.arraycopy(conv_D, 0, parameter, 22, conv_D.length);
        System.arraycopy(conv_J, 0, parameter, 30, conv_J.length);
        System.arraycopy(conv_K, 0, parameter, 38, conv_K.length);
        parameter[58] = (byte)(getRoverInfo().getConfig().getDualFreq() ? 1 : 0);
        boolean result = sendCommand(buildCommand("$$IB", parameter), new byte[1024], 5000, 3000);
        CommLogger.logDebug( "4: " +(result ? "iRTK setGPSSetting successfully" : "iRTK setGPSSetting failed"));
        return result;
    }

    public final boolean readLoginInfo()
    {
        if (!isSeriesC())
        {
            return true;
        }

        byte[] result_buf = new byte[1024];

        if (sendCommand(buildCommand("$$IU", new byte[]{}), result_buf, 3000, 2000))
        {
            if (result_buf[6] != 0)
                return false;
            int len = ((int)(result_buf[4])&0xff) + ((int)(result_buf[5])&0xff) * 256;
            if (len < 5 || 6 + len > result_buf.length)
                return false;
            String[] sections = (new String(result_buf, 11, len-5)).split("&");
            if (sections.length != 3)
                return false;
            getRoverInfo().getAlarm().first = sections[0];
            getRoverInfo().getAlarm().second = sections[1];
            getRoverInfo().getAlarm().third = sections[2];
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void sendHeartbeat()
    {
        if (!isSeriesC())
        {
            return;
        }

        byte[] buffer = new byte[]{0x24, 0x24, 0x49, 0x48, 0x01, 0x00, 0x05, 0x05, 0x0D, 0x0A};
        writeBytes(buffer, 0, buffer.length);
    }

    public final boolean applySetting(ServerEntry info)
    {
        //1.
        getRoverInfo().setWorkMode(EnumWorkMode.RoverStation);

        if(getRoverInfo().isHpcSupported())
        {
            getRoverInfo().setDataLinkMode(info.mode);
        }
        else
        {
            if(info.mode == DataLinKMode.HpcNetwork)
            {
                getRoverInfo().setDataLinkMode(DataLinKMode.OuterDataLink);
            }
            else
            {
                getRoverInfo().setDataLinkMode(info.mode);
            }
        }

        getRoverInfo().setSlot(info.slot);
        getRoverInfo().setAccuracy(info.accuracy);
        setStatus( (DiffServerConfig)info.config.clone());
        getStatus().enabled = false;

        boolean result = ensureConnected();
        StringBuffer logs = new StringBuffer("1: " + (result ? "setSetting successfully" : "setSetting failed"));
        //2.
        if (result && !isVersion5x() && (getRoverInfo().isHpcSupported() || info.mode != DataLinKMode.HpcNetwork))
        {
            result = writeDataLink();
            logs.append("\r\n2: " + (result ? "setDataLink successfully" : "setDataLink failed"));

            //3.
            if (result)
            {
                result = writeVpnLink();
                logs.append("\r\n3: " + (result ? "setVPNLink successfully" : "setVPNLink failed"));
            }
        }
        getRoverInfo().setDataLinkMode(info.mode);
        CommLogger.logDebug(logs.toString());
        return result;
    }

    public final void requestPosition()
    {
        byte[] command_buffer;
        if (getRoverInfo().getFirmwareVersion() < 0)
        {
            command_buffer = buildCommand("@@Wc", new byte[0]);
        }
        else
        {
            command_buffer = buildCommand("$$SG", new byte[0]);
        }
        for (int i = 0; i < 3; i++)
        {
            writeBytes(command_buffer, 0, command_buffer.length);
            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex)
            {
                CommLogger.logException(ex);
            }
        }
    }

    public final boolean readMaintenance()
    {
        if (getRoverInfo().getFirmwareVersion() < 5.1)
        {
            return true;
        }

        byte[] result_buf = new byte[1024];
        if (sendCommand(buildCommand("$$MS", new byte[]{}), result_buf, 4000, 2000))
        {
            getRoverInfo().getStatus().firstCode = (int)(result_buf[6 + 0])&0xff;
            getRoverInfo().getStatus().secondCode = (int)(result_buf[6 + 1])&0xff;
            getRoverInfo().getStatus().thirdCode = (int)(result_buf[6 + 2])&0xff;
            getRoverInfo().getStatus().fourthCode = (int)(result_buf[6 + 3])&0xff;

            getRoverInfo().setLocked(true);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean getSourceTable(ArrayList<CorsNode> nodes)
    {
        try
        {
            if (!m_SendEnabled)
            {
                return true;
            }

            byte[] result_buf = new byte[1024];

            byte[] send_buffer = buildCommand("$$GB", new byte[0]);

            boolean gotResult = false;

            ReadStatus.DataMode previousMode = CommManager.syncLock.getMode();
            CommManager.syncLock.setMode(ReadStatus.DataMode.Command);

            if (!waitForIdle(500))
            {
                CommManager.syncLock.setMode(previousMode);
                return false;
            }

            boolean isRequested = false;
            ArrayList<Byte> dataList = new ArrayList<>(4096);
            double startTime = (double)System.currentTimeMillis();
            outer:
            while (!m_Cancelled && (double)System.currentTimeMillis() - startTime < 30000) //30s
            {
                dataList.clear();
                writeBytes(send_buffer, 0, send_buffer.length);

                try
                {
                    Thread.sleep(300L);
                }
                catch (InterruptedException ex)
                {
                    CommLogger.logException(ex);
                }

                double startTimeAck = (double)System.currentTimeMillis();
                byte[] buf = new byte[1024];

                while (!m_Cancelled && (double)System.currentTimeMillis() - startTimeAck < 15000) //15s
                {
                    int numBytesRead = connection.read(buf, 0, buf.length);

                    if (numBytesRead > 0)
                    {
                        ByteUtil.addBytes(dataList, Arrays.copyOfRange(buf, 0, numBytesRead));
                        if (!isRequested)
                        {
                            for (int i = 0; i < dataList.size() && dataList.size() - i >= 6; i++)
                            {
                                if (dataList.get(i) == send_buffer[0] && dataList.get(i + 1) == send_buffer[1]
                                    && dataList.get(i + 2) == send_buffer[2] && dataList.get(i + 3) == send_buffer[3])
                                {
                                    int len = packetLengthList(dataList, i);

                                    if (len > 666)
                                    {
                                        dataList.clear();
                                        break;
                                    }

                                    if (dataList.size() - i >= len)
                                    {
                                        Arrays.fill(result_buf, 0, result_buf.length, (byte)0);

                                        ByteUtil.copyToBytes(dataList, i, result_buf, 0, len);

                                        if (checksum(result_buf) == result_buf[len - 1])
                                        {
                                            if (result_buf[6] != 1)
                                            {
                                                break outer;
                                            }

                                            isRequested = true;
                                            startTimeAck += 5000;//Increase 5s to wait for response
                                            ByteUtil.removeRange(dataList, 0, i + len);

                                            break;
                                        }

                                        Arrays.fill(result_buf, 0, result_buf.length, (byte)0);
                                    }
                                }
                            }
                        }
                        else
                        {
                            String result = new String(ByteUtil.toByteArray(dataList), "GB2312");

                            if (result.indexOf("SOURCETABLE 200 OK") != -1 && result.indexOf("ENDSOURCETABLE") != -1) //End
                            {
                                gotResult = true;
                                String[] allLine = result.split("\r\n");

                                for (int i = 0; i < allLine.length; i++)
                                {

                                    String[] fields = allLine[i].split(";");

                                    if (fields == null || fields.length < 2)
                                        continue;

                                    try
                                    {
                                        CorsNode node = new CorsNode();

                                        int len = fields.length;

                                        if (len > 1)
                                            node.MountPoint = fields[1];

                                        if (len > 2)
                                            node.Identifier = fields[2];

                                        if (len > 3)
                                            node.RefType = fields[3];

                                        if (len > 4)
                                            node.Description = fields[4];

                                        if (len > 5)
                                            node.Carrier = fields[5];

                                        if (len > 6)
                                            node.GNSS = fields[6];

                                        if (len > 7)
                                            node.Network = fields[7];

                                        if (len > 8)
                                            node.Country = fields[8];

                                        if (len > 9)
                                        {
                                            node.Latitude = fields[9];
                                            node.B = Math.toRadians(ByteUtil.parseDouble(fields[9]));
                                        }

                                        if (len > 10)
                                        {
                                            node.Longitude = fields[10];
                                            node.L = Math.toRadians(ByteUtil.parseDouble(fields[10]));
                                        }

                                        if (len > 11)
                                            node.NMEASend = fields[11];

                                        if (len > 12)
                                            node.Solution = fields[12];

                                        if (len > 13)
                                            node.Generator = fields[13];

                                        if (len > 14)
                                            node.Compression = fields[14];

                                        if (len > 15)
                                            node.Authentication = fields[15];

                                        if (len > 16)
                                            node.Fee = fields[16];

                                        if (len > 17)
                                            node.BitRate = fields[17];

                                        nodes.add(node);
                                    }
                                    catch (Exception ex)
                                    {
                                        continue;
                                    }
                                }

                                break outer;
                            }
                        }

                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex)
                        {
                            CommLogger.logException(ex);
                        }
                    }
                }
            }

            setDataReceived(isRequested);

            CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
            writeLine("");
            return gotResult;
        }
        catch (Exception ex)
        {
            CommLogger.logError(ex, "ProtocolZhdGps -> gprs_GetSourcenodes");
            return false;
        }
    }

    public boolean readDate(ValueHolder<Date> date)
    {

        if (!getRoverInfo().hasDataFlagN())
            return false;

        byte[] result_buf = new byte[1024];

        if (!sendCommand(buildCommand("$$KB", new byte[0]), result_buf, 3000, 2500))
        {
            return false;
        }

        short year = ByteUtil.readShort(result_buf, 6);
        int month = (int)(result_buf[8])&0xff;
        int day = (int)(result_buf[9])&0xff;

        int hour = (int)(result_buf[10])&0xff;
        int minute = (int)(result_buf[11])&0xff;
        int second = (int)(result_buf[12])&0xff;

        date.value = new Date(year - 1900, month - 1, day, hour, minute, second);

        return true;
    }

    public boolean readVersion()
    {
        byte[] send_buffer = buildCommand("$$VR", new byte[]{});
        byte[] result_buf =  new byte[1024];

        boolean result = sendCommand(send_buffer, result_buf, 1500, 1000);

        if (result)
        {
            if (result_buf[37] == 0x00)
            {
                getRoverInfo().setRetries(5);
            }
            else
            {
                getRoverInfo().setRetries((int)(result_buf[37])&0xff);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean sendCommand(byte[] commandBuffer, byte[] resultBuffer, int timeout, int outTime)
    {
        if (connection == null)
        {
            return false;
        }

        if (connection instanceof SocketConnection)
        {
            return sendCommandByThread(commandBuffer, resultBuffer, timeout, outTime);
        }
        else
        {
            return sendCommandSync(commandBuffer, resultBuffer, timeout, outTime);
        }

    }

    public final boolean sendCommandByThread(final byte[] commandBuffer, final byte[] resultBuffer, final int timeout, final int outTime)
    {
        m_Result = false;
        Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_Result = sendCommandSync(commandBuffer, resultBuffer, timeout, outTime);
                }
            });
        thread.start();

        try
        {
            thread.join();
        }
        catch (InterruptedException ex)
        {
            CommLogger.logError(ex, "ProtocolZhdGps -> sendZhdCommandByThread");
        }

        return m_Result;
    }

    public final synchronized boolean sendCommandSync(byte[] commandBuffer, byte[] resultBuffer, int timeout, int outTime)
    {
        if (!m_SendEnabled)
        {
            return true;
        }

        ReadStatus.DataMode previousMode = CommManager.syncLock.getMode();
        CommManager.syncLock.setMode(ReadStatus.DataMode.Command);

        if (!waitForIdle(500))
        {
            CommManager.syncLock.setMode(previousMode);
        }

        running = true;
        ArrayList<Byte> dataList = new ArrayList<>(4096);
        long startTime = System.currentTimeMillis();
        boolean complete = false;

        while (!m_Cancelled && running && connection.isOpen() && !complete)
        {

            writeBytes(commandBuffer, 0, commandBuffer.length);

            long startTimeAck = System.currentTimeMillis();
            dataList.clear();
            boolean ackTimeout = false;

            while (!m_Cancelled && running && connection.isOpen() && !ackTimeout)
            {
                byte[] buf = new byte[1024];
                int numBytesRead = connection.read(buf, 0, buf.length);

                if (numBytesRead > 0)
                {
                    dataList.addAll(ByteUtil.toByteList(Arrays.copyOfRange(buf, 0, numBytesRead)));

                    for (int i = 0; i < dataList.size() && dataList.size() - i >= 6; i++)
                    {
                        if (dataList.get(i) == commandBuffer[0] && dataList.get(i + 1) == commandBuffer[1]
                            && dataList.get(i + 2) == commandBuffer[2] && dataList.get(i + 3) == commandBuffer[3])
                        {
                            int len = packetLengthList(dataList, i);

                            if (len > 666)
                            {
                                dataList.clear();
                                break;
                            }

                            if (dataList.size() - i < len)
                            {
                                break;
                            }

                            Arrays.fill(resultBuffer, 0, resultBuffer.length, (byte)0);

                            ByteUtil.copyToBytes(dataList, i, resultBuffer, 0, len);

                            if (checksum(resultBuffer) == resultBuffer[len - 1])
                            {
                                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                                writeLine("");
                                return true;
                            }
                            else
                            {
                                Arrays.fill(resultBuffer, 0, resultBuffer.length, (byte)0);
                                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                                writeLine("");
                                i+=3;
                            }
                        }
                    }
                }

                ackTimeout = System.currentTimeMillis() - startTimeAck >= outTime && outTime != -1;
            }

            if (ackTimeout)
            {
                CommLogger.logDebug("Ack Timeout.");
            }

            complete = System.currentTimeMillis() - startTime >= timeout && timeout != -1;
        }

        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
        writeLine("");

        return false;
    }

    private static int packetLength(byte[] buffer, int startIndex)
    {
        return ((int)(buffer[4 + startIndex])&0xff) + ((int)(buffer[5 + startIndex])&0xff) * 256 + 7;
    }

    private static int packetLengthList(ArrayList<Byte> buffer, int startIndex)
    {
        return ((int)(buffer.get(4 + startIndex).byteValue())&0xff) + ((int)(buffer.get(5 + startIndex).byteValue())&0xff) * 256 + 7;
    }

    private static byte checksum(byte[] buffer)
    {
        byte sum = 0;

        int len = packetLength(buffer, 0) - 1;

        if (len - 1 < 0 || len - 1 > buffer.length)
        {
            sum = 0;
        }
        else
        {
            for (int i = 2; i < len; i++)
            {
                sum ^= buffer[i];
            }
        }

        return sum;
    }

    private static int attachChecksum(byte[] buffer)
    {
        int len = packetLength(buffer, 0);
        if (len - 1 < 0 || len - 1 > buffer.length)
        {
            len = 0;
        }
        else
        {
            buffer[len - 1] = checksum(buffer);
        }
        return len;
    }

    public static byte[] buildCommand(String startText, byte[] parameters)
    {
        byte[] command = new byte[9 + parameters.length];
        byte[] header = null;

        try
        {
            header = startText.getBytes("US-ASCII");
        }
        catch (Exception ex)
        {
            CommLogger.logError(ex, "ProtocolZhdGps -> constructCommand");
        }

        System.arraycopy(header, 0, command, 0, header.length);

        if (parameters.length > 0)
        {
            command[header.length] = (byte)(parameters.length - 256);
            command[header.length + 1] = (byte)(parameters.length / 256);
            System.arraycopy(parameters, 0, command, header.length + 2, parameters.length);
        }
        else
        {
            command[header.length + 1] = 0;
            command[header.length + 0] = 0;
        }

        attachChecksum(command);
        command[parameters.length + 7] = 13;
        command[parameters.length + 8] = 10;
        return command;
    }

    @Override
    public void process()
    {
    }

    public boolean isSeriesA()
    {
        return  getRoverInfo().isVersion51();
    }

    public boolean isSeriesB()
    {
        return  getRoverInfo().isVersion6();
    }

    public boolean isSeriesC()
    {
        return  getRoverInfo().isVersionAtLeast8();
    }

    public boolean isVersionAtLeast9()
    {
        return this.getRoverInfo().isVersionAtLeast9();
    }

    public boolean isVersion9()
    {
        return this.getRoverInfo().isVersion9();
    }

    public boolean isVersion91()
    {
        return this.getRoverInfo().isVersion91();
    }

    public boolean isVersion92()
    {
        return this.getRoverInfo().isVersion92();
    }

    public boolean isVersion81()
    {
        return this.getRoverInfo().isVersion81();
    }

    public boolean isVersion82()
    {
        return this.getRoverInfo().isVersion82();
    }

    public boolean isVersion5x()
    {
        return this.getRoverInfo().isVersion5x();
    }

    public boolean readDeviceSettings(boolean showLinkMode)
    {
        m_IdLength = IdLength.Eight.getLength();
        int deviceIdlength = 8;

        byte[] result_buf =  new byte[1024];

        if (!sendCommand(buildCommand("$$Vc", new byte[]{}), result_buf, 4000, 2000))
        {
            return false;
        }
        else
        {
            getRoverInfo().setSerial("");

            for (int i = 6 ; i < 6 + deviceIdlength; i++)
            {
                getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)((int)(result_buf[i]&0xFF)));
            }

            getRoverInfo().setHardwareVersion(0.0);
            getRoverInfo().setHardwareVersion((double)((((int)(result_buf[6 + deviceIdlength + 5])&0xff) << 16)
                    + (((int)(result_buf[6 + deviceIdlength + 6])&0xff) << 8)
                    + (((int)(result_buf[6 + deviceIdlength + 7])&0xff) << 0)));

            getRoverInfo().setFirmwareVersion(((double)((int)(result_buf[6 + deviceIdlength + 8])&0xff))/ 10);
            byte lan = result_buf[6 + deviceIdlength + 9];
            if(lan==0)
                getRoverInfo().setLanguage(ReceiverLanguage.English);
            else if (lan==1)
                getRoverInfo().setLanguage(ReceiverLanguage.Chinese);
            else
                getRoverInfo().setLanguage(ReceiverLanguage.Other);

            getRoverInfo().setReceiverBrand(BoardBrand.fromCode((int)(result_buf[6 + deviceIdlength + 11])&0xff));

            getRoverInfo().setWorkMode(EnumWorkMode.forValue((int)(result_buf[6 + deviceIdlength + 17])&0xff));

            if (showLinkMode)
            {
                getRoverInfo().setDataLinkMode(DataLinKMode.forValue((int)(result_buf[6 + deviceIdlength + 18])&0xff));
            }

            getRoverInfo().setBaud((int)(result_buf[6 + deviceIdlength + 19])&0xff);
            getRoverInfo().setSlot((int)(result_buf[6 + deviceIdlength + 20])&0xff);
            getRoverInfo().setTimeout((double)((int)(result_buf[6 + deviceIdlength + 21])&0xff));
            getRoverInfo().setTimeoutSec((double)((int)(result_buf[6 + deviceIdlength + 22])&0xff));
            getRoverInfo().setAltitude((double)((int)(result_buf[6 + deviceIdlength + 23])&0xff));

            getRoverInfo().setOemDataVersion(
                    Integer.toString((int)(result_buf[6 + deviceIdlength+31])&0xff) + "." +
                    Integer.toString((int)(result_buf[6 + deviceIdlength+32])&0xff));

            getRoverInfo().getReceiverData().reset();
            int functionIndexA =  6 + deviceIdlength + 38;
            int functionIndexB =  6 + deviceIdlength + 39;
            int functionIndexC = 6 + deviceIdlength + 41;
            getRoverInfo().getReceiverData().hasCorrection = (result_buf[functionIndexC] >> 4 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasRtk = (result_buf[functionIndexC] >> 5 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasBeidou = (result_buf[functionIndexC] >> 6 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGlonass = (result_buf[functionIndexC] >> 7 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGps = (result_buf[functionIndexB] & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasSbas = (result_buf[functionIndexB] >> 1 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasGalileo = (result_buf[functionIndexB] >> 2 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasQzss = (result_buf[functionIndexB] >> 3 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasImu = (result_buf[functionIndexB] >> 4 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasWifi =(result_buf[functionIndexB] >> 5 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasRadio =(result_buf[functionIndexB] >> 6 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasFixedSolution =(result_buf[functionIndexB] >> 7 &1) ==1? true:false;
            getRoverInfo().getReceiverData().hasBluetooth =(result_buf[functionIndexA] & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasTilt =(result_buf[functionIndexA] >> 1 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().hasEncryption = (result_buf[functionIndexA] >> 2 & 1) ==1? true:false;
            getRoverInfo().getReceiverData().enabledA = false;
            getRoverInfo().getReceiverData().enabledB = true;
            getRoverInfo().getReceiverData().model = DeviceState.DeviceModel.fromCode((int)(result_buf[6 + deviceIdlength + 8])&0xff);
            getRoverInfo().setModelId((int)(result_buf[6 + deviceIdlength + 8])&0xff);
            return true;
        }
    }

    public DiffServerInfo readDiffServerInfo()
    {
        byte[] result_buf =  new byte[1024];

        if (!sendCommand(buildCommand("$$GC", new byte[]{}), result_buf, 4000, 2000))
        {
            return null;
        }
        else
        {
            String address;

            if(result_buf[6 + 119] == 0)
            {
                address = Integer.toString((int)(result_buf[6 + 6])&0xff) + '.' +
                            Integer.toString((int)(result_buf[6 + 7])&0xff) + '.' +
                            Integer.toString((int)(result_buf[6 + 8])&0xff) + '.' +
                            Integer.toString((int)(result_buf[6 + 9])&0xff);
            }
            else
            {
                int addressLen = 0;
                while(result_buf[6 + 120 + addressLen]!=0 && addressLen<40)
                    addressLen++;

                byte[] hostData = new byte[addressLen];
                System.arraycopy(result_buf, 6 + 120, hostData, 0, addressLen);
                address = new String(hostData);
            }

            int port = ((int)(result_buf[6 + 10])&0xff) * 256 + ((int)(result_buf[6 + 11])&0xff);

            if(result_buf[6 + 0] == 0)
            {
                int len = 0;
                while (result_buf[6 + 59 + len] != '\0' && len<30) len++;
                byte[] temp = new byte[len];
                System.arraycopy(result_buf, 6 + 59, temp, 0, len);
                String userName = new String(temp);

                len = 0;
                while (result_buf[6 + 160 + len] != '\0' && len<30) len++;
                temp = new byte[len];
                System.arraycopy(result_buf, 6 + 160, temp, 0, len);
                String userPassword = new String(temp);

                len = 0;
                while (result_buf[6 + 89 + len] != '\0' && len<30) len++;
                temp = new byte[len];
                System.arraycopy(result_buf, 6 + 89, temp, 0, len);
                String mountPoint = new String(temp);

                return new DiffServerInfo(address, port, userName, userPassword, mountPoint);
            }
            else if(result_buf[6 + 0] == 1)
            {
                int userGroup = ((int)(result_buf[6 + 2])&0xff) * 65536 +
                                ((int)(result_buf[6 + 3])&0xff) * 256 +
                                ((int)(result_buf[6 + 4])&0xff);

                // seven digit group number, leading zeros kept
                String grp = "" + Integer.toString(userGroup/1000000);
                userGroup=userGroup%1000000;
                grp += Integer.toString(userGroup/100000);
                userGroup=userGroup%100000;
                grp += Integer.toString(userGroup/10000);
                userGroup=userGroup%10000;
                grp += Integer.toString(userGroup/1000);
                userGroup=userGroup%1000;
                grp += Integer.toString(userGroup/100);
                userGroup=userGroup%100;
                grp += Integer.toString(userGroup/10);
                userGroup=userGroup%10;
                grp += Integer.toString(userGroup);

                int staInfo = (int)(result_buf[6 + 5])&0xff;

                return new DiffServerInfo(address, port, grp, staInfo, EnumRtcmFormat.fromInt(0));
            }
            else if(result_buf[6 + 0] == 3)
            {
                return new DiffServerInfo();
            }
            else
            {
               return null;
            }
        }
    }

    public boolean writeDiffServerInfo(ValueHolder<Boolean> err, DiffServerInfo info)
    {
        byte[] bytes = new byte[190];
        bytes[0] = (byte)(info.getServerType() == EnumDiffServerType.CORS?0:
                         info.getServerType() ==EnumDiffServerType.ZHD?1:
                         info.getServerType() ==EnumDiffServerType.QIANXUN?3:0);
        bytes[1] = (byte)(2);
        if(info.getServerType() == EnumDiffServerType.ZHD)
        {
                int out = Integer.valueOf(info.getUserGroup());

                bytes[4]=(byte)(out % 256&0xff);
                out=out / 256;
                bytes[3]=(byte)(out % 256&0xff);
                bytes[2]=(byte)(out / 256&0xff);
                bytes[5]=(byte)(info.getWorkGroup());
        }

        String ip = info.getAddress();
        boolean isDomain = Pattern.compile(".*[a-zA-Z]+.*").matcher(ip).matches();
        if(!isDomain)
        {
            byte[] ipChars = info.getAddress().getBytes();
            int[] ipNums = new int[]{0, 0, 0, 0};

            int is = 0;
            for (int i=0; i < ipChars.length && is < ipNums.length; i++) {

                if(ipChars[i] >= '0' && ipChars[i] <= '9') {
                    ipNums[is] = ipNums[is] * 10 + (ipChars[i] - '0');
                }
                else if(ipChars[i]=='.') {
                    is++;
                }
            }

            bytes[0 + 6]=(byte)(ipNums[0]);
            bytes[0 + 7]=(byte)(ipNums[1]);
            bytes[0 + 8]=(byte)(ipNums[2]);
            bytes[0 + 9]=(byte)(ipNums[3]);
        }
        else
        {
            System.arraycopy(info.getAddress().getBytes(), 0, bytes, 120, info.getAddress().length());
        }

        bytes[0 + 10]=(byte)((info.getPort()) / 256);
        bytes[0 + 11]=(byte)((info.getPort()) % 256);

        bytes[0 + 12]=(byte)(0);
        if(info.getServerType() == EnumDiffServerType.CORS)
        {
            System.arraycopy(info.getUserName().getBytes(), 0, bytes, 59, info.getUserName().length());
            System.arraycopy(info.getMountPoint().getBytes(), 0, bytes, 89, info.getMountPoint().length());
        }

        // 1 means the address is a domain name
        if(isDomain)
        {
            bytes[119]=1;
        }
        else
        {
            bytes[119]=0;
        }

        System.arraycopy(info.getPassword().getBytes(), 0, bytes, 160, info.getPassword().length());

        return sendCommand(buildCommand("$$GC", bytes), new byte[1024], 6000, 4000);
    }

    public final boolean readWshEndDay()
    {
        byte[] result_buf = new byte[512];
        int deviceIdlength = 8;

        if (sendCommand(buildCommand("$$Vc", new byte[]{}), result_buf, 4000, 2000))
        {
            getRoverInfo().setSerial("");

            for (int i = 6; i < 6 + deviceIdlength; i++)
            {
                getRoverInfo().setSerial(getRoverInfo().getSerial() + (char)(int)(result_buf[i]&0xFF));
            }

            int year = ((int)(result_buf[6 + deviceIdlength + 0])&0xff) * 100 + ((int)(result_buf[6 + deviceIdlength + 1])&0xff);
            int month = (int)(result_buf[6 + deviceIdlength + 2])&0xff;
            int day = (int)(result_buf[6 + deviceIdlength + 3])&0xff;

            if (year < 1970 || year > 2999)
            {
                year = 1970;
            }

            if (month < 1 || month > 12)
            {
                month = 1;
            }

            if (day < 1 || day > 31)
            {
                day = 1;
            }

            try
            {
                getRoverInfo().setTime(new Date(year - 1900, month - 1, day, 23, 59, 59));
            }
            catch (Exception ex)
            {
                CommLogger.logError(ex, "ProtocolZhdGps -> getWshEndDay");
                getRoverInfo().setTime(new Date(0L));
            }

            CommManager.deviceTime = getRoverInfo().getTime();

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean readOutputFlag(ValueHolder<Boolean> webRauto)
    {
        byte[] parameter = new byte[1];

        if(webRauto.value.booleanValue())
            parameter[0] = (byte)1;
        else
            parameter[0] = (byte)0;

        byte[] send_buffer = buildCommand("$$RG", parameter);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[6] == (byte)1)
            {
                webRauto.value = true;

            }
            else if(result_buf[6] == (byte)0)
            {
                webRauto.value = false;
            }
            else
            {
                webRauto.value = false;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean readWorkModeFlag(ValueHolder<Boolean> webRauto)
    {
        byte[] result_buf = new byte[1024];
        byte[] send_buffer;

        EnumWorkMode mWorkMode = null;
        DataLinKMode mDataLink = null;

        send_buffer = buildCommand("$$SW", new byte[]{});

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {

            switch (result_buf[6])
            {
                case 0:
                    mWorkMode = EnumWorkMode.BaseStation;
                    break;
                case 1:
                    mWorkMode = EnumWorkMode.RoverStation;
                    if(result_buf[8] == 1)
                    {
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.CONNECTED);
                    }
                    else
                    {
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.NO_CONNECT);
                    }
                    break;
                case 2:
                    mWorkMode = EnumWorkMode.StaticStation;
                    break;
                case 3:
                    mWorkMode = EnumWorkMode.RoverStaticStation;
                    break;
                default:
                    return false;
            }

            switch (result_buf[7])
            {
                case 0:
                    mDataLink = DataLinKMode.HpcNetwork;
                    break;
                case 1:
                    mDataLink = DataLinKMode.GPRS;
                    break;
                default:
                    return false;
            }

            if(mWorkMode == getRoverInfo().getWorkMode() && mDataLink == getRoverInfo().getDataLinkMode() && result_buf[8] == (webRauto.value.booleanValue() ? 1 : 0))
                webRauto.value = true;
            else
                webRauto.value = false;

            getRoverInfo().setWorkMode(mWorkMode);
            getRoverInfo().setDataLinkMode(mDataLink);

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean setWorkMode(ValueHolder<Byte> directionIP, int bluetoothIP)
    {
        byte[] result_buf;
        byte[] send_buffer;
        byte[] parameters = new byte[3];
        EnumWorkMode mWorkMode = null;
        DataLinKMode mDataLink = null;
        boolean result = false;

        switch (getRoverInfo().getWorkMode().getValue())
        {
            case 0:
                parameters[0] = 0;
                break;
            case 1:
                parameters[0] = 1;
                break;
            case 2:
                parameters[0] = 2;
                break;
            case 3:
                parameters[0] = 3;
               break;
            default:
               return false;
        }

        if(bluetoothIP == 0)//close enable bluetooth
            parameters[1] = 0;
        else if(bluetoothIP == 1)//open enable bluetooth
            parameters[1] = 1;

        parameters[2] = directionIP.value.byteValue();

        result_buf = new byte[1024];
        send_buffer = buildCommand("$$SW", parameters);

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            switch (result_buf[6])
            {
                case 0:
                    mWorkMode = EnumWorkMode.BaseStation;
                    break;
                case 1:
                    mWorkMode = EnumWorkMode.RoverStation;
                    if(result_buf[8] == 1)
                    {
                        result = true;
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.CONNECTED);
                    }
                    else
                    {
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.NO_CONNECT);
                        result = false;
                    }
                    break;
                case 2:
                    mWorkMode = EnumWorkMode.StaticStation;
                    break;
                case 3:
                    mWorkMode = EnumWorkMode.RoverStaticStation;
                    break;
                default:
                    return false;
            }

            switch (result_buf[7])
            {
                case 0:
                    mDataLink = DataLinKMode.HpcNetwork;
                    break;
                case 1:
                    mDataLink = DataLinKMode.GPRS;
                    break;
                default:
                    return false;
            }

            getRoverInfo().setWorkMode(mWorkMode);
            getRoverInfo().setDataLinkMode(mDataLink);

            return result;
        }
        else
        {
            return false;
        }
    }

    public boolean setWorkModeNoCheck(ValueHolder<Byte> directionIP, int bluetoothIP)
    {
        byte[] result_buf;
        byte[] send_buffer;
        byte[] parameters = new byte[3];
        EnumWorkMode mWorkMode = null;
        DataLinKMode mDataLink = null;

        switch (getRoverInfo().getWorkMode().getValue())
        {
            case 0:
                parameters[0] = 0;
                break;
            case 1:
                parameters[0] = 1;
                break;
            case 2:
                parameters[0] = 2;
                break;
            case 3:
                parameters[0] = 3;
               break;
            default:
               return false;
        }

        if(bluetoothIP == 0)//close enable bluetooth
            parameters[1] = 0;
        else if(bluetoothIP == 1)//open enable bluetooth
            parameters[1] = 1;

        parameters[2] = directionIP.value.byteValue();

        result_buf = new byte[1024];
        send_buffer = buildCommand("$$SW", parameters);

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            switch (result_buf[6])
            {
                case 0:
                    mWorkMode = EnumWorkMode.BaseStation;
                    break;
                case 1:
                    mWorkMode = EnumWorkMode.RoverStation;
                    if(result_buf[8] == 1)
                    {
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.CONNECTED);
                    }
                    else
                    {
                        CommManager.setBox8ConnectStatus(EnumConnectStatus.NO_CONNECT);
                    }
                    break;
                case 2:
                    mWorkMode = EnumWorkMode.StaticStation;
                    break;
                case 3:
                    mWorkMode = EnumWorkMode.RoverStaticStation;
                    break;
                default:
                    return false;
            }

            switch (result_buf[7])
            {
                case 0:
                    mDataLink = DataLinKMode.HpcNetwork;
                    break;
                case 1:
                    mDataLink = DataLinKMode.GPRS;
                    break;
                default:
                    return false;
            }

            getRoverInfo().setWorkMode(mWorkMode);
            getRoverInfo().setDataLinkMode(mDataLink);
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean setWorkModeVerified(ValueHolder<Byte> directionIP, int bluetoothIP)
    {
        byte[] result_buf;
        byte[] send_buffer;
        byte[] parameters = new byte[3];
        EnumWorkMode mWorkMode = null;
        DataLinKMode mDataLink = null;

        switch (getRoverInfo().getWorkMode().getValue())
        {
            case 0:
                parameters[0] = 0;
                break;
            case 1:
                parameters[0] = 1;
                break;
            case 2:
                parameters[0] = 2;
                break;
            case 3:
                parameters[0] = 3;
               break;
            default:
               return false;
        }

        if(bluetoothIP == 0)//close enable bluetooth
            parameters[1] = 0;
        else if(bluetoothIP == 1)//open enable bluetooth
            parameters[1] = 1;

        parameters[2] = directionIP.value.byteValue();

        result_buf = new byte[1024];
        send_buffer = buildCommand("$$SW", parameters);

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            switch (result_buf[6])
            {
                case 0:
                    mWorkMode = EnumWorkMode.BaseStation;
                    break;
                case 1:
                    mWorkMode = EnumWorkMode.RoverStation;
                    break;
                case 2:
                    mWorkMode = EnumWorkMode.StaticStation;
                    break;
                case 3:
                    mWorkMode = EnumWorkMode.RoverStaticStation;
                    break;
                default:
                    return false;
            }

            switch (result_buf[7])
            {
                case 0:
                    mDataLink = DataLinKMode.HpcNetwork;
                    break;
                case 1:
                    mDataLink = DataLinKMode.GPRS;
                    break;
                default:
                    return false;
            }

            if(mWorkMode == getRoverInfo().getWorkMode() && mDataLink == getRoverInfo().getDataLinkMode() && result_buf[8] == directionIP.value.byteValue())
            {
                if(mWorkMode == getRoverInfo().getWorkMode() && mDataLink == getRoverInfo().getDataLinkMode() && result_buf[8] == directionIP.value.byteValue())
                {
                    getRoverInfo().setWorkMode(mWorkMode);
                    getRoverInfo().setDataLinkMode(mDataLink);
                    return true;
                }
                else
                    return false;
            }
            else
            {
                getRoverInfo().setWorkMode(mWorkMode);
                getRoverInfo().setDataLinkMode(mDataLink);
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public boolean sendWorkMode(ValueHolder<Byte> directionIP,int bluetoothIP)
    {
        byte[] result_buf;
        byte[] send_buffer;
        byte[] parameters = new byte[3];

        switch (getRoverInfo().getWorkMode().getValue())
        {
            case 0:
                parameters[0] = 0;
                break;
            case 1:
                parameters[0] = 1;
                break;
            case 2:
                parameters[0] = 2;
                break;
            case 3:
                parameters[0] = 3;
               break;
            default:
               return false;
        }

        if(bluetoothIP == 0)//close enable bluetooth
            parameters[1] = 0;
        else if(bluetoothIP == 1)//open enable bluetooth
            parameters[1] = 1;

        parameters[2] = directionIP.value.byteValue();

        result_buf = new byte[1024];
        send_buffer = buildCommand("$$SW", parameters);

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public EnumGGAStatus readGgaStatus()
    {
        byte[] parameters = new byte[2];
        parameters[0] = 0x03;

        byte[] send_buffer = buildCommand("$$RG", parameters);
        byte[] result_buf = new byte[1024];
        EnumGGAStatus status = EnumGGAStatus.GGASTATUSDEFAULT;

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[6] == (byte)1)
            {
                status = EnumGGAStatus.GGASTATUSOPEN;
            }
            else if(result_buf[6] == (byte)0)
            {
                status = EnumGGAStatus.GGASTATUSCLOSE;
            }
        }
        return status;
    }

    public boolean setGgaEnabled(byte enabled)
    {
        byte[] parameters = new byte[2];
        parameters[0] = 2;
        parameters[1] = enabled;

        byte[] send_buffer = buildCommand("$$RG", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[6] == (byte)1)
            {
                return true;
            }
            else if(result_buf[6] == (byte)0)
            {
                return false;
            }
        }
        return false;
    }

    public int readUserCount()
    {
        byte[] parameters = new byte[1];
        parameters[0] = (byte)0;

        byte[] send_buffer = buildCommand("$$GG", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[6] == 0)
            {
                return result_buf[7] & 0xff;
            }
        }
        return 0;
    }


    public boolean listUsers(ArrayList<UserInfo> users)
    {
        try
        {
            if (!m_SendEnabled)
            {
                return false;
            }

            ArrayList<Byte> dataList = new ArrayList<>(4096);

            byte[] buf = new byte[1024];
            byte[] parameters = new byte[1024];
            parameters[0] = (byte)2;
            parameters[1] = (byte)0;

            byte[] send_buffer = buildCommand("$$SR", parameters);
            byte[] result_buf =  new byte[1024];

            if (!sendCommand(send_buffer, result_buf, 4000, 2000))
            {
                return false;
            }

            if (result_buf[7] == 0x00)
            {
                return false;
            }

            if (result_buf[7] == 1)
            {
                // The table follows the reply: the read loop stays off the port until it has come,
                // and it ends when 200 ms pass without data (2 s before the first bytes).
                CommManager.syncLock.setMode(ReadStatus.DataMode.Command);
                long last = System.currentTimeMillis();
                while (System.currentTimeMillis() - last < (dataList.isEmpty() ? 2000 : 200))
                {
                    int numBytesRead = connection.read(buf, 0, buf.length);

                    if (numBytesRead > 0)
                    {
                        ByteUtil.addBytes(dataList, Arrays.copyOfRange(buf, 0, numBytesRead));
                        last = System.currentTimeMillis();
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (InterruptedException ex)
                        {
                            break;
                        }
                    }
                }
                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);

                // One user a line, "name,password", in the order they were added.
                for (String line : new String(ByteUtil.toByteArray(dataList), "GB2312").split("\r\n"))
                {
                    String[] fields = line.split(",", 2);
                    if (fields.length == 2)
                    {
                        users.add(new UserInfo(fields[0], fields[1]));
                    }
                }
            }
            return true;
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            return true;
        }
    }

    public boolean addUser(UserInfo user)
    {
        byte[] bytes = new byte[1024];

        bytes[0] = (byte)2;
        bytes[1] = (byte)1;

        System.arraycopy(user.getUsername().getBytes(), 0, bytes, 2, user.getUsername().length());
        System.arraycopy(user.getPassword().getBytes(), 0, bytes, 2 + 64, user.getPassword().length());

        byte[] send_buffer = buildCommand("$$SR", bytes);
        byte[] result_buf =  new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[7] == 0)
            {
                return false;
            }
            else if (result_buf[7] == 1)
            {
                return true;
            }
        }

        return false;
    }

    public boolean deleteUser(String username)
    {
        byte[] bytes = new byte[1024];

        bytes[0] = (byte)2;
        bytes[1] = (byte)2;

        System.arraycopy(username.getBytes(), 0, bytes, 2, username.length());

        byte[] send_buffer = buildCommand("$$SR", bytes);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[7] == 0)
            {
                return false;
            }
            else if (result_buf[7] == 1)
            {
                return true;
            }
        }

        return false;
    }

    public boolean registerUser(UserInfo user)
    {
        byte[] parameters = new byte[150];
        parameters[0] = 1;	//Register a new account

        parameters[1] = (byte)(0x00);

        System.arraycopy(user.getUsername().getBytes(), 0, parameters, 2, user.getUsername().length());
        System.arraycopy(user.getPassword().getBytes(), 0, parameters, 2 + 64, user.getPassword().length());

        byte[] send_buffer = buildCommand("$$SR", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[7] == 0)
            {
                return false;
            }
            else if (result_buf[7] == 1)
            {
                return true;
            }
        }

        return false;
    }

    public boolean upLoadTrack(int index)
    {
        byte[] parameters = new byte[1024];

        parameters[0] = 3;
        parameters[0 + 1] = 1;
        parameters[0 + 1 + 1] = (byte)(index);

        byte[] send_buffer = buildCommand("$$SR", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            if (result_buf[7] == 0)
            {
                return false;
            }
            else if (result_buf[7] == 1)
            {
                return true;
            }
        }

        return false;
    }

    /*
     * Steps of the device verification in ZhdGps. Each one is carried by an existing command:
     * the receiver's answer to it is the check.
     */

    /** Probes the receiver with $$SV (checkVersion); changed is set when it reports an unsupported version. */
    public boolean detectBaudRate(ValueHolder<Boolean> changed)
    {
        return checkVersion(changed);
    }

    /** Reads the identity ($$Wr, or $$VC for eight-character ids). */
    public boolean initBaudRate(boolean enabled)
    {
        return readId();
    }

    /** Reads the identity again; ok stays true only when the receiver still answers. */
    public boolean checkBaudRate(ValueHolder<Boolean> ok)
    {
        ok.value = readId();
        return ok.value;
    }

    /** Reads the status codes ($$MS). */
    public boolean checkStatus()
    {
        return readMaintenance();
    }

    /** Reads the device settings ($$Vc); null when the receiver does not answer. */
    public ReceiverInfo queryDeviceInfo()
    {
        return readDeviceSettings(true) ? getRoverInfo() : null;
    }

    /** Reads board brand, model and function bits ($$Vc). */
    public boolean queryBoard()
    {
        return readDeviceSettings(true);
    }

    /** Switches the receiver's output on or off ($$MH). */
    public boolean enableOutput(boolean enabled)
    {
        return writeMhFlag(enabled);
    }

    /** Stops correction input and output to the receiver ($$GI 0). */
    public void stopOutput()
    {
        setDiffInput(false);
    }

    /** Turns the receiver's RTK correction input on or off ($$GI). */
    public void setRtkCheck(boolean enabled)
    {
        setDiffInput(enabled);
    }

    /** Sends the module's Wi-Fi settings ($$GW); only receivers with Bluetooth have the module. */
    public boolean initBluetoothModule()
    {
        return writeWifiConfig();
    }

    /** Asks for the position output ($$SG, or @@Wc before the version is known). */
    public boolean queryPosition()
    {
        requestPosition();
        return true;
    }

    /** Reads the GPS setting with its reference coordinate ($$IB). */
    public boolean queryCoordinate()
    {
        return readGpsSetting();
    }

    /** True for receivers whose OEM board is set up through $$IB (the writeGpsSetting gate). */
    public boolean isOemBoard()
    {
        return isSeriesC() || isVersion5x();
    }

    /** Reads the OEM board setting ($$IB) that is then handed to the board's protocol. */
    public boolean checkBios()
    {
        return readGpsSetting();
    }

    /** Reads the iRTK setting ($$IK). */
    public boolean resetOemBaudRate()
    {
        return readIrtkSetting();
    }

    /** Writes the OEM board setting ($$IB). */
    public boolean applyOemSetting()
    {
        return writeGpsSetting();
    }

    /** Receivers of the 5.x family take no data link setting (as in applySetting). */
    public boolean isNetworkIgnored()
    {
        return isVersion5x();
    }

    /** Trimble boards switch to pure static before the static setting is written ("Trimble PPK"). */
    public boolean requiresStaticModeBeforeSetup()
    {
        return getRoverInfo().getReceiverBrand() == BoardBrand.Trimble;
    }

    /** No receiver reply asks for the switch after the static setting. */
    public boolean requiresStaticModeAfterSetup()
    {
        return false;
    }

    /** Reads the login information ($$IU) of a dual-antenna receiver. */
    public boolean checkAntenna()
    {
        return readLoginInfo();
    }

    public boolean cleanCache()
    {
        byte[] parameters = new byte[1024];

        parameters[0] = 3;
        parameters[1] = 3;

        byte[] send_buffer = buildCommand("$$SR", parameters);
        byte[] result_buf = new byte[1024];

        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
           if (result_buf[7] == 0)
           {
               return false;
           }
           else if (result_buf[7] == 1)
           {
               return true;
           }
        }

        return false;
    }

    public TrackManagerInfo readTrackManagerInfo()
    {
        byte[] parameters = new byte[1];
        parameters[0] = 0;

        byte[] send_buffer = buildCommand("$$SR", parameters);
        byte[] result_buf =  new byte[1024];
        if (sendCommand(send_buffer, result_buf, 4000, 2000))
        {
            TrackManagerInfo track = new TrackManagerInfo();

            int usernameLen = 0;
            while (result_buf[6 + 1 + usernameLen] != '\0' && usernameLen<64) usernameLen++;
            byte[] temp = new byte[usernameLen];
            System.arraycopy(result_buf, 6 + 1, temp, 0, usernameLen);
            String username = new String(temp);

            int passwordLen = 0;
            while (result_buf[6 + 65 + passwordLen] != '\0' && passwordLen<64) passwordLen++;
            temp = new byte[passwordLen];
            System.arraycopy(result_buf, 6 + 65, temp, 0, passwordLen);
            String password = new String(temp);

            int userCount = ((int)(result_buf[6 + 130])&0xff) * 256 + ((int)(result_buf[6 + 131])&0xff);
            int interval = (int)(result_buf[6 + 133])&0xff;

            track.setUserInfo(new UserInfo(username,password));
            track.setUserCount(userCount);
            track.setTimeInterval(interval);
            return track;
        }
        return null;
    }

    enum IdLength
    {
        Seven(7),
        Eight(8);

        private int mlength;
        private static HashMap<Integer, IdLength> byValue;

        private static synchronized HashMap<Integer, IdLength> getLookup()
        {
            if (byValue == null)
            {
                byValue = new HashMap<Integer, IdLength>();
            }
            return byValue;
        }

        private IdLength(int length)
        {
            mlength = length;
            getLookup().put(length, this);
        }

        public int getLength()
        {
            return mlength;
        }
    }
}
