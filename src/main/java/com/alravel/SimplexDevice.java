/*
 * Finds a two-part serial device (a system unit and a coil unit) and flashes firmware to it,
 * behind the UI control interface. Scan and update each run on their own thread and report only
 * through fields that the UI polls (the completion, detection and progress values and the error
 * message). ScanPorts probes each port with PortCheck, then reads the brand model and versions of
 * both units over SerialCom and checks their hardware versions against the firmware file.
 * FirmwareUpdate rescans once, then runs UpdateDevice for each image. GetFirmwareInfo must run
 * before a scan or an update, because it is what fills fileInfo.
 */
package com.alravel;

import com.fazecast.jSerialComm.SerialPort;
import com.ui.UIControlInterface;

import java.time.Duration;
import java.time.Instant;

public class SimplexDevice implements UIControlInterface {

    private final int SIMPLEX_DEVICE_CLASS_ID           = 0x00093540;

    /**
     * Each command code is the second byte of a two-byte request frame, after the device type, and
     * the device echoes both bytes at the start of its reply.
     */
    private final byte CMD_GET_BRAND_MODEL              = 0x42;
    private final byte CMD_GET_SW_VER                   = 0x43;
    private final byte CMD_GET_HW_VER                   = 0x44;
    private final byte CMD_GET_BL_VER                   = 0x45;
    private final byte CMD_GET_FLASH_CRC                = 0x46;
    private final byte CMD_SET_IMG_SIZE                 = 0x47;
    private final byte CMD_SET_PACK_SIZE                = 0x48;
    private final byte CMD_SET_IMG_PACK                 = 0x49;
    private final byte CMD_SET_INIT_UPDATE              = 0x4A;
    private final byte CMD_SET_RUN_APP                  = 0x4B;
    /**
     * ACK and NAK arrive as the third byte of a three-byte reply and are read by
     * GetAckNakResponse.
     */
    private final byte ACK                              = 0x4C;
    private final byte NAK                              = 0x4D;

    /**
     * The brand model byte read from the system unit must equal SIMPLEX_BRAND_MODEL for a port to
     * count as this device; the two device types select which unit a frame is addressed to.
     */
    private final byte SIMPLEX_BRAND_MODEL              = 0x0D;
    private final byte SIMPLEX_SYSTEM_DEV_TYPE          = 0x0A;
    private final byte SIMPLEX_COIL_DEV_TYPE            = 0x0F;

    /**
     * All values are in milliseconds. The scan limit counts from the start of ScanPorts. The
     * update limit counts from the last acknowledged step, because UpdateDevice resets its start
     * time after each ACK.
     */
    private final int PORT_SCAN_TIMEOUT                 = 10000;        // 10s
    private final int DEVICE_UPDATE_TIMEOUT             = 20000;        // 20s
    private final int PORT_RESPONSE_TIMEOUT             = 100;
    private final int DEVICE_INIT_TIMEOUT               = 20000;

    // Class field declarations & definitions
    String binaryImagePath;
    BinaryFileEditor fileEditor = new BinaryFileEditor();
    /**
     * Index 0 holds the system image and index 1 the coil image; a null entry means the file has
     * no image for that unit.
     */
    FileVersionInfo[] fileInfo;
    /**
     * These flags are written by the scan or update thread and read by the UI thread, hence
     * volatile.
     */
    volatile boolean isPortScanCompleted = false;
    volatile boolean isPortScanKeepRunning = false;
    volatile boolean isDeviceDetected = false;
    volatile boolean isFwUpdateCompleted = false;
    volatile boolean isFwUpdateKeepRunning = false;
    boolean isErrorWarningExist = false;
    String errorMsg = "ERROR : ";
    /**
     * Percent shown to the UI: fProgress accumulates fractional steps and is rounded into
     * updateProgress after each acknowledged pack.
     */
    int updateProgress = 0;
    float fProgress = 0.0f;

    /**
     * One SerialCom serves both scan and update; ScanPorts always deinitializes it on exit, so
     * FirmwareUpdate must initialize it again at devicePortIndex.
     */
    SerialCom serialComPort  = new SerialCom();
    /**
     * Index into the SerialPort.getCommPorts() array of the pass that found the device; it is
     * passed to SerialComInit.
     */
    int devicePortIndex;

    /**
     * Filled by the Get*Version and Get*BrandModel readers during a scan.
     */
    DeviceVersion deviceInfoSystem = new DeviceVersion();
    DeviceVersion deviceInfoCoil = new DeviceVersion();

    private final int BYTE_MASK             = 0xFF;
    /**
     * A pack frame is two header bytes plus PACK_SIZE data bytes, 2 + 512 = 514.
     */
    private final int TX_BUFFER_SIZE        = 514;
    private final int PACK_SIZE             = 512;


    @Override
    public int GetClassDeviceID() {
        return SIMPLEX_DEVICE_CLASS_ID;
    }

    @Override
    public void StartDeviceScan() {
        // Cleared before the thread starts, so UIController's poll never sees the flag an earlier
        // scan left set.
        isPortScanCompleted = false;
        PortScan();
    }

    @Override
    public void StopDeviceScan() {
        // The port loop inside ScanPorts does not read this flag, so a stop takes effect once the
        // current pass over all ports ends.
        isPortScanKeepRunning = false;
    }

    @Override
    public boolean IsDeviceScanCopleted() {
        return isPortScanCompleted;
    }

    @Override
    public boolean IsDeviceDetected() {
        return isDeviceDetected;
    }

    @Override
    public String GetDeviceDefinition() {
        // Example: system software 1.2 and coil software 3.4 give "Simplex Pro SysV1.2_CoilV3.4";
        // patch numbers are left out.
        StringBuilder version = new StringBuilder("Simplex Pro ");
        if(isDeviceDetected) {
            version.append("SysV");
            version.append(String.valueOf(deviceInfoSystem.swVersion.major));
            version.append(".");
            version.append(String.valueOf(deviceInfoSystem.swVersion.minor));
            version.append("_CoilV");
            version.append(String.valueOf(deviceInfoCoil.swVersion.major));
            version.append(".");
            version.append(String.valueOf(deviceInfoCoil.swVersion.minor));
        }
        return version.toString();
    }

    /**
     * Reports the bootloader versions that the scan read; without a detected device only
     * "Simplex Pro " is returned.
     */
    @Override
    public String GetBootloaderInfo()
    {
        StringBuilder version = new StringBuilder("Simplex Pro ");
        if(isDeviceDetected) {
            // Example: system bootloader 1.0 and coil bootloader 2.1 give "Simplex Pro
            // SysBlV1.0_CoilBlV2.1".
            version.append("SysBlV" + deviceInfoSystem.blVersion.major + "." + deviceInfoSystem.blVersion.minor);
            version.append("_CoilBlV" + deviceInfoCoil.blVersion.major + "." + deviceInfoCoil.blVersion.minor);
        }
        return version.toString();
    }

    @Override
    public void SetFirmwarePath(String filePath) {
        // The path is only stored here; it is validated in IsFirmwareValid and parsed by
        // fileEditor.
        binaryImagePath = filePath;
    }

    @Override
    public boolean IsFirmwareValid() {
        // With no path set this returns false without consulting fileEditor.
        if(binaryImagePath != null)
            return fileEditor.IsBinaryFileValid(binaryImagePath);
        else
            return false;
    }

    @Override
    public String GetFirmwareInfo() {
        // fileInfo is assigned only here, so CheckHwSwIntegrity, FirmwareUpdate and
        // GetProgressUnitStep all use whatever the last call to this method returned.
        fileInfo = fileEditor.GetFileVersionInformation();
        StringBuilder version = new StringBuilder("Simplex Pro ");

        // An image with fwSize 0 is treated like a missing one; a file with only a coil image
        // yields "Simplex Pro _CoilV2.1".
        if((fileInfo[0] != null)&&(fileInfo[0].fwSize != 0)) {
            version.append("SysV");
            version.append(String.valueOf(fileInfo[0].swVersion.major));
            version.append(".");
            version.append(String.valueOf(fileInfo[0].swVersion.minor));
        }

        if((fileInfo[1] != null)&&(fileInfo[1].fwSize != 0)) {
            version.append("_CoilV");
            version.append(String.valueOf(fileInfo[1].swVersion.major));
            version.append(".");
            version.append(String.valueOf(fileInfo[1].swVersion.minor));
        }
        return version.toString();
    }

    @Override
    public void StartDeviceUpdate() {
        // This returns at once; the result arrives later through IsDeviceUpdateCompleted, the
        // error flag and the progress value.
        FirmwareUpdate();
    }

    @Override
    public void StartGetBootloaderVersion() {

    }


    @Override
    public boolean IsDeviceUpdateCompleted() {
        return isFwUpdateCompleted;
    }

    @Override
    public void StopDeviceUpdate() {
        isFwUpdateKeepRunning = false;
    }

    @Override
    public boolean IsUpdateErrorWarningExist() {
        return isErrorWarningExist;
    }

    @Override
    public String GetUpdateErrorWarningMessage() {
        // Reading the message clears the flag, so each error is signalled once; the text itself
        // stays until the next SetErrorMsg.
        isErrorWarningExist = false;
        return errorMsg;
    }

    @Override
    public int GetUpdateProgressValue() {
        return updateProgress;
    }

    private void PortScan()
    {
        // ScanPorts(true) keeps making passes over the ports until the device is found, the scan
        // is stopped or PORT_SCAN_TIMEOUT expires.
        Thread portScanThread = new Thread() {
            public void run() {
                ScanPorts(true);
            }
        };
        portScanThread.start();
    }

    private boolean SendSerialCMD(byte devType, byte cmd) {
        // The frame is always two bytes: the device type, then the command.
        byte [] txData = new byte[2];
        txData[0] = devType;
        txData[1] = cmd;
        return serialComPort.SerialComTransmit(txData, txData.length);
    }

    private boolean GetSystemBrandModel() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_BRAND_MODEL)) {
            // The reply must carry exactly one payload byte; only then are brandModel and
            // deviceType stored.
            byte[] rcv = GetCmdResponse(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_BRAND_MODEL, 1);
            if (rcv != null) {
                deviceInfoSystem.brandModel = rcv[0];
                deviceInfoSystem.deviceType = SIMPLEX_SYSTEM_DEV_TYPE;
                result = true;
            }
        }
        return result;
    }

    private boolean GetSystemHwVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_HW_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_HW_VER, 3);
            if (rcv != null) {
                // The three payload bytes arrive patch, minor, major. Masking turns Java's signed
                // bytes into 0..255, so 0xC8 is stored as 200 rather than -56.
                deviceInfoSystem.hwVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoSystem.hwVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoSystem.hwVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    private boolean GetSystemSwVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_SW_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_SW_VER, 3);
            if (rcv != null) {
                deviceInfoSystem.swVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoSystem.swVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoSystem.swVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    private boolean GetSystemBlVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_BL_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_SYSTEM_DEV_TYPE, CMD_GET_BL_VER, 3);
            if (rcv != null) {
                deviceInfoSystem.blVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoSystem.blVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoSystem.blVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    private void SystemRunMainApp() {
        // No reply is read; this is sent only after every image has passed its CRC check.
        SendSerialCMD(SIMPLEX_SYSTEM_DEV_TYPE, CMD_SET_RUN_APP);
    }

    private boolean GetCoilBrandModel() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_COIL_DEV_TYPE, CMD_GET_BRAND_MODEL)) {
            // The coil's brand model is stored but, unlike the system's, never compared with
            // SIMPLEX_BRAND_MODEL.
            byte[] rcv = GetCmdResponse(SIMPLEX_COIL_DEV_TYPE, CMD_GET_BRAND_MODEL, 1);
            if (rcv != null) {
                deviceInfoCoil.brandModel = rcv[0];
                deviceInfoCoil.deviceType = SIMPLEX_COIL_DEV_TYPE;
                result = true;
            }
        }
        return result;
    }

    private boolean GetCoilHwVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_COIL_DEV_TYPE, CMD_GET_HW_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_COIL_DEV_TYPE, CMD_GET_HW_VER, 3);
            if (rcv != null) {
                deviceInfoCoil.hwVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoCoil.hwVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoCoil.hwVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    private boolean GetCoilSwVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_COIL_DEV_TYPE, CMD_GET_SW_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_COIL_DEV_TYPE, CMD_GET_SW_VER, 3);
            if (rcv != null) {
                deviceInfoCoil.swVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoCoil.swVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoCoil.swVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    private boolean GetCoilBlVersion() {
        boolean result = false;
        if(SendSerialCMD(SIMPLEX_COIL_DEV_TYPE, CMD_GET_BL_VER)) {
            byte[] rcv = GetCmdResponse(SIMPLEX_COIL_DEV_TYPE, CMD_GET_BL_VER, 3);
            if (rcv != null) {
                deviceInfoCoil.blVersion.patch = rcv[0] & BYTE_MASK;
                deviceInfoCoil.blVersion.minor = rcv[1] & BYTE_MASK;
                deviceInfoCoil.blVersion.major = rcv[2] & BYTE_MASK;
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the system hardware, software and bootloader versions, then the coil brand model and
     * the same three coil versions, stopping at the first failed read. Values read before a
     * failure stay in the device info. The system brand model is not read here because ScanPorts
     * has already read it.
     */
    private boolean GetDeviceVersionInfo() {
        boolean result = false;
        if(GetSystemHwVersion())
            if(GetSystemSwVersion())
                if(GetSystemBlVersion())
                    result = true;

        if(result) {
            result = false;
            if(GetCoilBrandModel())
                if(GetCoilHwVersion())
                    if(GetCoilSwVersion())
                        if (GetCoilBlVersion())
                            result = true;
        }
        return result;
    }

    /**
     * Returns the payload only when the frame is exactly rspLength + 2 bytes and echoes devType
     * and cmd; otherwise returns null. Example: for rspLength 3 the frame [0x0A, 0x43, p, mi, ma]
     * gives [p, mi, ma].
     */
    private byte[] GetCmdResponse(byte devType, byte cmd, int rspLength) {
        byte[] rcvData = serialComPort.SerialComReceive(20);

        if(rcvData != null) {
            if (rcvData.length == (rspLength + 2)) {
                if ((rcvData[0] == devType) && (rcvData[1] == cmd)) {
                    byte[] rspData = new byte[rspLength];
                    for (int index = 0; index < rspLength; index++) {
                        rspData[index] = rcvData[index + 2];
                    }
                    return rspData;
                }
            }
        }
        return null;
    }

    /**
     * Returns ACK or NAK, or 0 for anything else: no data, a length other than three, a wrong
     * echo, or another status byte. The init wait treats 0 as "keep polling", while the other
     * update states treat it as failure.
     */
    private byte GetAckNakResponse(byte devType, byte cmd) {
        byte result = 0;

        byte[] rcvData = serialComPort.SerialComReceive(20);
        if(rcvData != null) {
            if (rcvData.length == 3) {
                if ((rcvData[0] == devType) && (rcvData[1] == cmd)) {
                    if ((rcvData[2] == ACK) || (rcvData[2] == NAK))
                        result = rcvData[2];
                }
            }
        }
        return result;
    }

    /**
     * Compares only the major and minor hardware versions, not patch. A null image entry skips
     * that unit, and the coil is checked only if the system matched, so a file with no images
     * passes. fileInfo itself must already be set.
     */
    boolean CheckHwSwIntegrity() {
        boolean result = true;

        if(fileInfo[0] != null) {
            if (deviceInfoSystem.hwVersion.major != fileInfo[0].hwVersion.major)
                result = false;

            if (deviceInfoSystem.hwVersion.minor != fileInfo[0].hwVersion.minor)
                result = false;
        }

        if((result)&&(fileInfo[1] != null)) {
            if (deviceInfoCoil.hwVersion.major != fileInfo[1].hwVersion.major)
                result = false;


            if (deviceInfoCoil.hwVersion.minor != fileInfo[1].hwVersion.minor)
                result = false;
        }
        return result;
    }

    private boolean ScanPorts(boolean isTimeOutEnabled) {
        // Resetting the flags here also covers the single pass that FirmwareUpdate starts.
        isPortScanCompleted = false;
        isDeviceDetected = false;
        isPortScanKeepRunning = true;
        Instant tmpTime = Instant.now();

        // Checked here too: with no ports at all, the check inside the port loop is never reached.
        while(isPortScanKeepRunning && Duration.between(tmpTime, Instant.now()).toMillis() <= PORT_SCAN_TIMEOUT) {
            // Thread.interrupted() clears the interrupt status; an interrupt ends the scan at the
            // start of the next pass.
            if(Thread.interrupted()){
                isPortScanKeepRunning = false;
                continue;
            }

            SerialPort[] ports = SerialPort.getCommPorts();
            int numOfPorts = ports.length;

            // in case of device update function only one scan required
            if(!isTimeOutEnabled)
                isPortScanKeepRunning = false;

            for(int portIndex = 0; portIndex < numOfPorts; portIndex++) {
                // scan timeout check
                if (Duration.between(tmpTime, Instant.now()).toMillis() > PORT_SCAN_TIMEOUT) {
                    isPortScanKeepRunning = false;
                    break;
                } else {
                    // Case of removed port
                    if (SerialPort.getCommPorts().length != (numOfPorts)) {
                        // Setting the flag back to true forces a fresh pass with the new port
                        // list, even in single-pass mode and even after StopDeviceScan.
                        isPortScanKeepRunning = true;
                        break;
                    } else {
                        // PortCheck opens and closes the port itself, so SerialCom is
                        // reinitialized by index only for ports that answered the probe.
                        if(PortCheck(ports[portIndex])) {
                            serialComPort.SerialComDeinit();
                            serialComPort.SerialComInit(portIndex);

                            // try to get brand model to recognize Simplex device & read version info.
                            if (GetSystemBrandModel())
                                if (deviceInfoSystem.brandModel == SIMPLEX_BRAND_MODEL) {
                                    // A port is accepted only if the brand model matches, all
                                    // version reads succeed and the hardware versions fit the
                                    // file.
                                    if (GetDeviceVersionInfo()) {
                                        if(CheckHwSwIntegrity())
                                        {
                                            isPortScanKeepRunning = false;
                                            isDeviceDetected = true;
                                            devicePortIndex = portIndex;
                                            break;
                                        }
                                    }
                                }
                            // Reached only when the port answered the probe but was rejected.
                            serialComPort.SerialComDeinit();
                        }
                    }
                }
            }
        }
        // This also closes the detected port, which FirmwareUpdate then reopens at
        // devicePortIndex.
        serialComPort.SerialComDeinit();

        isPortScanCompleted = true;
        return isDeviceDetected;
    }

    private boolean PortCheck(SerialPort port) {

        boolean result = false;

        // 115200 baud, 8 data bits, one stop bit (jSerialComm's ONE_STOP_BIT is 1) and no parity
        // (NO_PARITY is 0).
        port.setComPortParameters(115200, 8, 1,0);
        port.openPort();
        // Stale input is discarded so that the byte checked below can only be a reply to the
        // probe.
        if(port.bytesAvailable() > 0) {
            byte[] dummy = new byte[port.bytesAvailable()] ;
            port.readBytes(dummy, port.bytesAvailable());
        }

        byte[] txrxData = {(byte) 0xAA};

        port.writeBytes(txrxData, 1);
        Instant tmp = Instant.now();
        // Polls every 10 ms for up to PORT_RESPONSE_TIMEOUT; the probe passes only if the first
        // byte received equals serialComPort.STX.
        while(Duration.between(tmp, Instant.now()).toMillis() < PORT_RESPONSE_TIMEOUT) {
            if(port.bytesAvailable() > 0) {
                port.readBytes(txrxData,1);

                // check received byte
                if (txrxData[0] == serialComPort.STX)
                    result = true;
                // Any received byte ends the wait, so a wrong first byte fails the probe at once.
                break;
            }
            else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    ;
                }
            }
        }
        port.closePort();
        return  result;
    }

    private void FirmwareUpdate() {
        // Reset before the thread starts, so a UI poll cannot read values left over from an
        // earlier run.
        isFwUpdateCompleted = false;
        updateProgress = 0;
        fProgress = 0.0f;

        Thread fwUpdateThread = new Thread() {
            public void run() {
                boolean isFwUpdateCmpltState = false;
                if(ScanPorts(false)) { // single scan pass to locate the device
                    // ScanPorts closed the port on exit, so it is reopened here.
                    serialComPort.SerialComInit(devicePortIndex);
                    // A system-only file updates the system; a file with both images updates the
                    // system, then the coil. With only a coil image neither branch runs, and
                    // completion stays false.
                    if((fileInfo[0] != null)&&(fileInfo[1] == null)) {
                        if(UpdateDevice(fileInfo[0]))
                            isFwUpdateCmpltState = true;
                    }
                    else
                    if(((fileInfo[0] != null) & (fileInfo[1] != null))) {
                        if(UpdateDevice(fileInfo[0]))
                            if(UpdateDevice(fileInfo[1]))
                                isFwUpdateCmpltState = true;
                    }

                    // The main app is started only when every image in the file passed its CRC
                    // check.
                    if(isFwUpdateCmpltState)
                        SystemRunMainApp();
                    serialComPort.SerialComDeinit();
                    // Set last, after deinit, so a UI poll sees true only once the port is
                    // released; on failure the error flag carries the reason.
                    isFwUpdateCompleted = isFwUpdateCmpltState;
                }
                else {
                    SetErrorMsg("Communication error! Check device connection.");
                }
            }
        };
        fwUpdateThread.start();
    }

    private void SetErrorMsg(String msg) {
        // A later error replaces an earlier one the UI has not read yet.
        errorMsg = "Error : " + msg;
        isErrorWarningExist = true;
    }

    private boolean UpdateDevice(FileVersionInfo device) {
        // State machine whose state is also the command byte in txBuffer[1]: image size, pack
        // size, init, packs, CRC. Each outer iteration handles one state. The timeout counts from
        // the last ACK. It returns true only when the device's CRC byte matches device.crc.
        boolean result = false;
        byte state = CMD_SET_IMG_SIZE;
        byte [] txBuffer = new byte[TX_BUFFER_SIZE];
        txBuffer[0] = device.deviceType;
        byte[] rcv;
        Instant tmpTime = Instant.now();
        // Setting this to true here overrides a StopDeviceUpdate issued before this image started.
        isFwUpdateKeepRunning = true;
        byte resp;
        float progressStep;
        int updateCycles;

        while(isFwUpdateKeepRunning) {
            // check update timeout and terminate in case of timeout
            if(Duration.between(tmpTime, Instant.now()).toMillis() > DEVICE_UPDATE_TIMEOUT) {
                isFwUpdateKeepRunning = false;
                SetErrorMsg("Device is not responding! Please retry.");
                break;
            }

            // txBuffer[0] stays the device type for every frame; only the command byte and payload
            // change.
            txBuffer[1] = state;
            switch (state) {
                case  CMD_SET_IMG_SIZE:
                    // Little-endian: an fwSize of 70000 (0x00011170) is sent as 0x70, 0x11, 0x01,
                    // 0x00 in txBuffer[2..5], making a 6-byte frame.
                    IntToByteArray(device.fwSize, txBuffer, 2, 4);
                    if (serialComPort.SerialComTransmit(txBuffer, 6)) {
                        resp = GetAckNakResponse(device.deviceType, state);
                        if (resp == ACK) {
                            state = CMD_SET_PACK_SIZE;      // new state
                            tmpTime = Instant.now();
                        } else {
                            isFwUpdateKeepRunning = false;
                            SetErrorMsg("Update error. Please retry.");
                        }
                    } else {
                        isFwUpdateKeepRunning = false;
                        SetErrorMsg("Device is not responding! Please retry.");
                    }
                    break;

                case CMD_SET_PACK_SIZE:
                    // The size sent is the full frame length, including the two header bytes.
                    IntToByteArray(TX_BUFFER_SIZE, txBuffer, 2, 4);
                    if (serialComPort.SerialComTransmit(txBuffer, 6)) {
                        resp = GetAckNakResponse(device.deviceType, state);
                        if (resp == ACK) {
                            state = CMD_SET_INIT_UPDATE;    // new state
                            tmpTime = Instant.now();
                        } else {
                            isFwUpdateKeepRunning = false;
                            SetErrorMsg("Update error. Please retry.");
                        }
                    } else {
                        isFwUpdateKeepRunning = false;
                        SetErrorMsg("Device is not responding! Please retry.");
                    }
                    break;

                case CMD_SET_INIT_UPDATE:
                    // The wait runs from the pack-size ACK. Replies of 0 keep it polling, and NAK
                    // fails the update. If time runs out with no reply, the state is unchanged and
                    // the outer timeout check, measured from the same start time, decides what
                    // happens next.
                    if (serialComPort.SerialComTransmit(txBuffer, 2)) {
                        while(Duration.between(tmpTime, Instant.now()).toMillis() < DEVICE_INIT_TIMEOUT) {
                            if(!isFwUpdateKeepRunning)
                                break;
                            resp = GetAckNakResponse(device.deviceType, state);
                            if (resp == ACK) {
                                state = CMD_SET_IMG_PACK;   // new state
                                tmpTime = Instant.now();
                                break;
                            } else if (resp == NAK) {
                                isFwUpdateKeepRunning = false;
                                SetErrorMsg("Update error. Please retry.");
                                break;
                            }
                        }
                    } else {
                        isFwUpdateKeepRunning = false;
                        SetErrorMsg("Device is not responding! Please retry.");
                    }
                    break;

                case CMD_SET_IMG_PACK:
                    // The step is 100 divided by the full packs of both images combined. Example:
                    // 70000 + 30000 bytes give 195 packs and a step of about 0.513. Only full
                    // packs advance progress (136 + 58 = 194 of them), so the bar ends near 99.5,
                    // which rounds to 99.
                    progressStep = GetProgressUnitStep();
                    updateCycles = device.fwSize / PACK_SIZE;
                    for(int i = 0; i < updateCycles; i++) {
                        for(int j = 0; j < PACK_SIZE; j++) {
                            // Pack i copies fwData[512*i .. 512*i+511] into txBuffer[2..513]. This
                            // loop does not check isFwUpdateKeepRunning, so a stop request waits
                            // until the packs are sent.
                            txBuffer[2 + j] = device.fwData[PACK_SIZE * i + j];
                        }

                        if (serialComPort.SerialComTransmit(txBuffer, PACK_SIZE + 2)) {
                            resp = GetAckNakResponse(device.deviceType, state);

                            if (resp == ACK) {
                                fProgress = fProgress + progressStep;
                                updateProgress = Math.round(fProgress);
                                // Resetting the start time per pack makes the timeout measure
                                // silence, not total transfer time.
                                tmpTime = Instant.now();
                            }
                            else {
                                isFwUpdateKeepRunning = false;
                                SetErrorMsg("Device is not responding! Please retry.");
                                break;
                            }
                        } else {
                            SetErrorMsg("Device is not responding! Please retry.");
                            isFwUpdateKeepRunning = false;
                            break;
                        }
                    }

                    if(isFwUpdateKeepRunning) {
                        // Example: 70000 % 512 = 368, so the last frame carries bytes 69632..69999
                        // in 370 bytes. Older bytes left in txBuffer beyond that are not
                        // transmitted.
                        int remaining = device.fwSize % PACK_SIZE;
                        if(remaining != 0) {
                            for (int remIndex = 0; remIndex < remaining; remIndex++)
                                txBuffer[ 2 + remIndex] = device.fwData[(updateCycles * PACK_SIZE) + remIndex];

                            if (serialComPort.SerialComTransmit(txBuffer, remaining + 2)) {
                                resp = GetAckNakResponse(device.deviceType, state);
                                if (resp == ACK) {
                                    tmpTime = Instant.now();
                                }
                                else {
                                    SetErrorMsg("Device is not responding! Please retry.");
                                    isFwUpdateKeepRunning = false;
                                }
                            } else {
                                SetErrorMsg("Device is not responding! Please retry.");
                                isFwUpdateKeepRunning = false;
                            }
                        }
                        // Reached with or without a remainder pack. If the remainder failed, the
                        // cleared run flag ends the loop before the CRC state runs.
                        state = CMD_GET_FLASH_CRC; // new state
                    }
                    break;

                case CMD_GET_FLASH_CRC:
                    if (serialComPort.SerialComTransmit(txBuffer, 2)) {
                        // If no valid one-byte reply arrives, the state is unchanged, so the CRC
                        // request is resent on each iteration until a reply comes or the update
                        // times out.
                        rcv = GetCmdResponse(device.deviceType, state, 1);
                        if(rcv != null) {
                            tmpTime = Instant.now();
                            if(device.crc != rcv[0])
                                SetErrorMsg("Flash error! Please retry.");
                            else
                                result = true;
                            isFwUpdateKeepRunning = false;
                        }
                    } else {
                        isFwUpdateKeepRunning = false;
                        SetErrorMsg("Device is not responding! Please retry.");
                    }
                    break;
            }
        }
        return result;
    }

    float GetProgressUnitStep() {
        // Both images count toward the total, so progress spans the whole two-image update, not a
        // single image.
        int totalBytes = 0;
        if(fileInfo[0] != null)
            totalBytes = totalBytes + fileInfo[0].fwSize;

        if(fileInfo[1] != null)
            totalBytes = totalBytes + fileInfo[1].fwSize;

        int updateCycles = totalBytes / PACK_SIZE;
        return 100.0f / updateCycles;
    }

    // 4 Byte only
    private void IntToByteArray(int value, byte[] destArray, int startIndex, int length ) {
        // Writes length % 5 bytes, least significant first. Length 4 writes all four bytes of the
        // int; length 5 would write none.
        for(int i = 0; i < length % 5; i++) {
            destArray[i + startIndex] = (byte)((value >> (8 * i)) & 0xFF);
        }
    }
}
