/*
 * Runs firmware updates and version queries against a board on a serial port through jSerialComm,
 * behind methods that a UI calls and then polls. A scan thread opens each listed port in turn,
 * sends an ID request, and keeps the index of the port whose reply carries the main board ID;
 * later calls reopen that port by this index. ReadBinFile loads a firmware image, checks its
 * 16-byte header, and sets the version text and the validity flag. FirmwareUpdate starts a thread
 * that walks a state machine: a ready request that makes the board erase, a block-count message,
 * full 512-byte blocks, one short final block, and a wait for the board's check result. Every
 * command goes out as the board ID byte followed by a six-byte frame that ends in an XOR check
 * byte, and results reach the UI only through shared fields it reads back. StartDeviceUpdate needs
 * SetFirmwarePath to have run first, because the update thread sizes its work from binaryFile.
 */
package com.torvator;

import com.fazecast.jSerialComm.SerialPort;
import com.ui.UIControlInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;

    /**
     * Scan, update and bootloader query each start new threads and share the port list, buffers
     * and flags below with the caller's thread. Only isDeviceScanCompleted and
     * isDeviceUpdateCompleted are volatile, and they are the flags the stop methods write from
     * outside.
     */
    public class TorvatorDevice implements UIControlInterface
    {
        final boolean DEBUG_ON  = true;
        
        /**
         * Only mainBoardId is read in this class. It is written as the address byte before every
         * command frame. A scan reply's byte 1 and the firmware header's device-type byte must
         * both match it. Making it a one-element array lets it go straight to writeBytes.
         */
        final byte[] mainBoardId    = {0x01};
        final byte[] hdphoneBoardId = {0x02};
        final byte[] coilBoardId    = {0x03};
                                                   
        /**
         * ACK and NACK arrive either as the single byte ahead of a reply frame or as the board's
         * answer to a start or stop command. appACK and appNACK are the board's verdict on a data
         * block it has just received. Each is compared after byteToUint8, because the raw byte is
         * signed.
         */
        final int ACK               = 0x91;
        final int NACK              = 0x92;
        final int UNDEFINED_CMD     = 0x93;
        final int appACK            = 0x94;
        final int appNACK           = 0x95;

        /**
         * Blocks carry 512 payload bytes. The timeouts are in milliseconds and are measured from
         * the last command sent in a stage: 10 s for the ready request and erase, 4 s for the
         * final check result, and 400 ms in the last-block stage only. The full-block stage uses
         * its own 1000 ms limit.
         */
        final int UPD_PKG_SZ        = 512;
        final int UPD_ACK_TOUT      = 400;
        final int ERASE_FLASH_TOUT  = 10000;
        final int CRC_CHECK_TOUT    = 4000;

        /**
         * A stage gives up when retry reaches MAX_RETRY_NUM. From the fourth timeout on, when
         * retry is already at REOPEN_RETRY_COUNT, each timeout also closes and reopens the port. A
         * stage therefore sees at most six timeouts, and the last three of them reopen the port.
         */
        final int MAX_RETRY_NUM     = 6;
        final int REOPEN_RETRY_COUNT = 3;
        
        /**
         * The first 16 file bytes are a header, and data blocks start at file offset 16. Indexes
         * 0, 10 and 11 are applied to binaryFile itself. The version indexes 3, 4, 6 and 7 are
         * applied to headerFile, which starts at file byte 1, so they read file bytes 4, 5, 7 and
         * 8.
         */
        final int HEADER_SIZE        = 16;
        final int HEADER_ENC_CRC_IDX = 0;
        final int HEADER_SW_MAJOR_IDX = 3;
        final int HEADER_SW_MINOR_IDX = 4;
        final int HEADER_HW_MAJOR_IDX = 6;                         
        final int HEADER_HW_MINOR_IDX = 7;
        final int HEADER_DEV_TYPE_IDX = 10;
        final int HEADER_DEC_CRC_IDX = 11;

        final int NONE_CMD          = 0x00 ;
        /**
         * These values are the first byte of a command or reply frame. GET_ID_CMD, UPD_PRP_CMD,
         * PACK_SIZE_CMD, UPD_STR_CMD, UPD_STP_CMD and GET_BL_VERSION are sent; the response values
         * are matched against byte 0 of received frames.
         */
        final int GET_ID_CMD        = 0x81;
        final int UPD_PRP_CMD       = 0x4C;
        final int UPD_PRP_RESP_CMD  = 0x61;
        
        final int PACK_SIZE_CMD      = 0xda;
        final int PACK_SIZE_RESP_CMD = 0x92;
        
        final int UPD_STR_CMD       = 0xA2;
        final int UPD_STP_CMD       = 0xA3;
        final int ID_RESP           = 0xf0;
        final int DONE_RESP         = 0xf1;
        final int ERR_RESP          = 0xf2;
        final int GET_BL_VERSION    = 0x11;
        
        /**
         * HW_VER_COMP_ERR is matched against byte 0 of a reply during the ready stage.
         * SW_CRC_CHECK_ERR is matched against byte 1 of an ERR_RESP frame during the check stage.
         */
        final int SW_SZ_EXCEED_ERR  = 1;
        final int SW_CRC_CHECK_ERR  = 2;
        final int HW_VER_COMP_ERR   = 3;

        /**
         * comPort is replaced by a fresh SerialPort.getCommPorts() list on each scan pass and in
         * SerialComInit. comPortIndex picks the open port in that list for every send, read and
         * close outside the scan. comPort_temp only holds the recount used to decide whether to
         * reopen.
         */
        private SerialPort[] comPort;
        private SerialPort[] comPort_temp;
        private int comPortIndex = 0;
        
        /**
         * These are shared buffers. cmdRxBuffer and crcChckRxBuffer hold a six-byte reply frame.
         * ackRxBuffer holds the single byte before a frame, or a lone acknowledgement. binTxBuffer
         * holds one data block until binaryFileSend adds its check byte.
         */
        byte[] cmdTxBuffer        = new byte[6];
        byte[] cmdRxBuffer        = new byte[6];
        byte[] crcChckRxBuffer    = new byte[6];
        byte[] binTxBuffer        = new byte[UPD_PKG_SZ];
        byte[] ackRxBuffer        = new byte[1];
        
        /**
         * The board-reported versions come from a scan (board and software) or from a bootloader
         * query. The firmware fields come from the loaded file's header and are sent in the ready
         * request.
         */
        int boardID         = 0;
        int boardREV        = 0;
        int swMajor         = 0;
        int swMinor         = 0;
        int blMajor         = 0;
        int blMinor         = 0;
        int firmwareSwMajor = 0;
        int firmwareSwMinor = 0;
        int firmwareHwMajor = 0;
        int firmwareHwMinor = 0;
        
        
        /**
         * binaryFile holds the whole image, header included, and the update thread reads block
         * data from it. tempBinaryFile holds the part after the header and is used only to compute
         * appCRC.
         */
        byte[] binaryFile;
        byte[] tempBinaryFile;
        /**
         * This holds file bytes 1..15.
         */
        byte[] headerFile   = new byte[HEADER_SIZE - 1];
        
        /**
         * These check bytes are set by ReadBinFile. headerCRC covers file bytes 1 to 15 and appCRC
         * covers the rest. crcEncAll is their XOR and is compared with file byte 0. crcDecrypted
         * is file byte 11, which is passed to the board in the stop command.
         */
        byte headerCRC;
        byte appCRC;
        byte crcEncAll;
        byte crcDecrypted;

        
        final int torvatorDeviceID = 615254;
        
        /**
         * The worker threads write these and the UI getters read them. Progress is a whole
         * percentage of full blocks sent. Each String is null until first set and keeps its last
         * value afterwards, because nothing here clears it.
         */
        int updateProgressValue;
        String deviceInfo;
        String firmwareInfo;
        String errorWarningMessage;
        String bootloaderInfo;
        
        /**
         * isDeviceUpdateCompleted and isDeviceScanCompleted are the loop conditions of the update
         * and scan threads. They are volatile so that a stop call from another thread is seen. The
         * Succesfully/Succesfuly flags carry the outcome the getters report, and getVerFlag ends
         * the bootloader query loop.
         */
        boolean isErrorWarning          = false;
        volatile boolean isDeviceUpdateCompleted = false;
        boolean isDeviceUpdateCompletedSuccesfully = false;
        boolean isFirmwareValid         = false;
        volatile boolean isDeviceScanCompleted   = false;
        boolean isDeviceScanCompletedSuccesfuly = false;
        boolean isDeviceDetected        = false;
        boolean getVerFlag              = false;

        /**
         * This is the detected board's index in the port list of the scan that found it.
         * SerialComInit looks it up again in a new enumeration, so it names the same port only
         * while that list keeps its order.
         */
        int portIndex;


        @Override
        public int GetClassDeviceID()
        {
            return torvatorDeviceID;
        }

        @Override
        public void StartDeviceScan()
        {
            // isDeviceScanCompleted must be cleared before PortScan, because the scan thread's
            // loop runs only while it is false. Without this, a second scan after a successful one
            // would not run at all.
            isDeviceScanCompletedSuccesfuly = false;
            isDeviceDetected    = false;
            isDeviceScanCompleted  = false;
            PortScan();
        }

        @Override
        public void StopDeviceScan()
        {
            // This only sets the flag. The scan thread first finishes the port it is polling,
            // which can take up to its 1 s timeout, and then stops.
            stopScanThread();
        }  
        @Override
        public boolean IsDeviceScanCopleted()
        {
            // This returns the success flag, not the completion flag, so a scan stopped without
            // finding the board reads false here.
            return isDeviceScanCompletedSuccesfuly;
        }
        @Override
        public boolean IsDeviceDetected()
        {
            return isDeviceDetected;
        }
        @Override
        public String GetDeviceDefinition()
        {
            return deviceInfo;
        }

        @Override
        public String GetBootloaderInfo()
        {
            return bootloaderInfo;
            
        }
        @Override
        public void SetFirmwarePath(String filePath) 
        {
            // The boolean result of ReadBinFile is dropped; callers learn the outcome through
            // IsFirmwareValid and GetFirmwareInfo.
            ReadBinFile(filePath);
        }
        @Override
        public boolean IsFirmwareValid()
        {
            return isFirmwareValid;
        }
        @Override
        public String GetFirmwareInfo()
        {
            return firmwareInfo;
        }
        @Override
        public void StartDeviceUpdate()
        {
            // This returns as soon as the worker thread starts. The outcome is reported later
            // through IsDeviceUpdateCompleted and IsUpdateErrorWarningExist.
            FirmwareUpdate();
        }
        @Override
        public void StartGetBootloaderVersion() 
        {
            GetBootloaderVersion();
        }
        
        @Override
        public boolean IsDeviceUpdateCompleted()
        {
            // This returns the success flag, so a failed or stopped update reads false. A failure
            // shows only through the error warning getters.
            return isDeviceUpdateCompletedSuccesfully;
        }
        
        @Override
        public void StopDeviceUpdate()
        {
            stopUpdateThread();
        }
        @Override
        public boolean IsUpdateErrorWarningExist()
        {
            return isErrorWarning;
        }
        
        @Override
        public String GetUpdateErrorWarningMessage()
        {
            // Reading the message clears the warning flag, so IsUpdateErrorWarningExist reports
            // each error once. The message text itself is kept.
            isErrorWarning = false;
            return errorWarningMessage;
        }
        
        @Override
        public int GetUpdateProgressValue()
        {
            return updateProgressValue;
        }
        
                
        /**
         * Starts the update on a new thread and returns at once. The port is opened here, on the
         * caller's thread, and the worker thread closes it when its loop ends.
         */
        public void FirmwareUpdate()
        {
             //----------------------------------------------------------------------------------------
            //  UPDATE PROCESS STATE MACHINE
            //----------------------------------------------------------------------------------------
            //STATE MACHINE MAKRO SETTINGS
            final int PRP_UPDATE      =   1;    
            final int CONT_UPDATE     =   2;  
            final int LAST_PCK_UPDATE =   3;  
            final int APP_CRC_CHECK   =   4;
            final int DONE            =   5;

            //----------------------------------------------------------------------------------------
            //  IC CONNECTED TO USB PORT DETECTED
            //  FIRMWARE FILE IS READ AND FIRMWARE VALIDITY IS CHECKED
            //  BOOT PROCESS BUTTON IS CLICKED
            //  UPDATE PROCESS STATE MACHINE IS INITED
            //  UPDATE_THREAD OBJECT CREATED
            //----------------------------------------------------------------------------------------
            PortScan();
            // PortScan only starts a thread, so this line opens the port at whatever portIndex
            // holds now, normally the one an earlier scan found. If an earlier scan left
            // isDeviceScanCompleted true, the newly started scan thread's loop does not run.
            SerialComInit(portIndex);

            Thread updateThread = new Thread()
            {
                @Override
                public void run()
                {
                    // Each pass of the loop below runs one step of the current stage: send if that
                    // stage's send flag is set, read at most one reply, then check the stage's
                    // timeout.
                    int updStage = PRP_UPDATE;
                    
                    // The send flags make each command go out once per attempt. A stage sets its
                    // flag to ask for a (re)send, and the send step clears the flag and restarts
                    // tmpTime.
                    boolean send_flag_rdy       = true;
                    boolean send_flag_total_pack_number = false;
                    boolean send_flag_cont      = false;
                    boolean send_flag_last      = false;
                    boolean crc_check_flag      = false;
                    // current_pack_sent records whether a block went out since the last start
                    // command, so that a timeout knows to step pack_ctr back.
                    boolean current_pack_sent   = false;
                    boolean crc_check_failed    = false;
                    boolean hw_control_failed   = false;
                    boolean sw_version_incompatible = false;
                    
                    int pack_ctr = 0;
                    // Payload length is the file length minus the header. Example: a 1316-byte
                    // file gives 1300 payload bytes, so total_pack_number is 2 full blocks and
                    // residue is 276 bytes for the last stage.
                    int total_pack_number = (binaryFile.length - HEADER_SIZE) / UPD_PKG_SZ;
                    int residue = (binaryFile.length - HEADER_SIZE) % UPD_PKG_SZ;
                    System.out.println("total_pack_number: "+total_pack_number);
                    System.out.println("residue byte: "+ residue);

                    // retry counts timeouts within the current stage. It is reset to 0 whenever
                    // the board answers in a way that moves the update on.
                    int retry = 0;
                    byte temp_crc = 0;
                    byte temp_crc_1 = 0;

                    //initialize global variable
                    updateProgressValue = 0;
                    // Each stage's first send sets tmpTime before any timeout check reads it. The
                    // last-block stage raises crc_check_flag, and that flag starts the check
                    // stage's timer.
                    Instant tmpTime = null;
                    isDeviceUpdateCompleted = false;
                    isDeviceUpdateCompletedSuccesfully = false;
                    
                    try{
                    // The loop ends when isDeviceUpdateCompleted turns true, either in the DONE
                    // stage or through stopUpdateThread, or when an exception leaves the try
                    // block.
                    while(!isDeviceUpdateCompleted)
                    {
                        switch(updStage)
                        {
                            case PRP_UPDATE:
                                //----------------------------------------------------------------------------------------
                                //  RDY COMMAND IS SENT TO MCU
                                //  MCU HARDWARE AND SOFTWARE VALIDITY CAN BE CHECKED
                                //  MCU ERASES MEMORY REGION BELONGS TO FIRMWARE
                                //  THEN,IT RESPONDS WITH PRP_UPDATE_FLAG SET
                                //----------------------------------------------------------------------------------------
                            
                               
                                //READY COMMAND SENDING
                                if(send_flag_rdy)
                                {
                                    // The ready request is sent again after every timeout, so
                                    // preparation, erase included, restarts from the ready request
                                    // rather than from the block count.
                                    rdyCmdSend();
                                    send_flag_rdy  = false;
                                    tmpTime = Instant.now();
                                }
                                if(send_flag_total_pack_number)
                                {
                                    // With a non-zero residue the board is told about one extra
                                    // block for the short tail. Example: 2 full blocks plus 276
                                    // bytes send 3, while 1024 payload bytes with residue 0 send
                                    // 2.
                                    if(residue != 0)
                                    {
                                        packNumberCmdSend(total_pack_number + 1);
                                    }
                                    else
                                    {
                                        packNumberCmdSend(total_pack_number);
                                    }
                                    send_flag_total_pack_number  = false;
                                    tmpTime = Instant.now();
                                }
                                //MESSAGE RECEIVING
                               
                                if(comPort[comPortIndex].bytesAvailable()>6)
                                {
                                    //READING BYTE ACK BUFFER
                                    comPort[comPortIndex].readBytes(ackRxBuffer,1);

                                    //READING THE COMMAND RESPONSE
                                    comPort[comPortIndex].readBytes(cmdRxBuffer,6);
                                    // This is reached only with at least seven bytes waiting: the
                                    // acknowledgement byte, which is read but not tested in this
                                    // stage, and the six-byte frame. Byte 5 must equal the XOR
                                    // check over bytes 0 to 4, and byte 0 selects the reply. A
                                    // frame matching none of the four cases is dropped.
                                    temp_crc = (byte)CalculateCRC(cmdRxBuffer,5);
                                    if ((temp_crc == cmdRxBuffer[5])&(UPD_PRP_RESP_CMD == byteToUint8(cmdRxBuffer[0])))
                                    {
                                        System.out.println("Flash erased succesfully...");
                                        // The next pass, still in this stage, sends the block
                                        // count and restarts tmpTime. continue skips this pass's
                                        // timeout check, which would still be measuring from the
                                        // ready request.
                                        send_flag_total_pack_number = true;
                                        retry = 0;
                                        continue;
                                    }
                                    else if((temp_crc == cmdRxBuffer[5])&(PACK_SIZE_RESP_CMD == byteToUint8(cmdRxBuffer[0])))
                                    {
                                        // The board's reply to the pack-number command sent after
                                        // the erase. Only this reply moves the update on to
                                        // sending 512-byte blocks.
                                        updStage = CONT_UPDATE;
                                        send_flag_cont = true;
                                        retry = 0;
                                        continue;
                                    }
                                    else if((temp_crc == cmdRxBuffer[5])&(HW_VER_COMP_ERR == byteToUint8(cmdRxBuffer[0])))
                                    {
                                         // A hardware mismatch reply ends the update at once, with
                                         // no retry.
                                         updStage = DONE;
                                         hw_control_failed = true;
                                         retry = 0;
                                         continue;
                                    }
                                    else if((temp_crc == cmdRxBuffer[5])&(ERR_RESP == byteToUint8(cmdRxBuffer[0])))
                                    {
                                         // An ERR_RESP in this stage is reported in DONE as a
                                         // possibly incompatible software version.
                                         updStage = DONE;
                                         sw_version_incompatible = true;
                                         retry = 0;
                                         continue;
                                    }
                                }
                                else //if bytes available is not bigger than 6...
                                {
                                    try
                                    {
                                        // No complete reply is waiting yet, so the short sleep
                                        // keeps the poll from spinning while the board works.
                                        Thread.sleep(5);
                                    }
                                    catch(InterruptedException ex)
                                    {
                                        System.out.println(ex);
                                    }
                                }

                                //---------------------------------
                                //  COMMUNICATION ERROR SOLVING CODES
                                //---------------------------------
                                if(Duration.between(tmpTime, Instant.now()).toMillis() > ERASE_FLASH_TOUT)
                                {
                                    flushSerialPort();
                                    
                                    // The port is reopened only from the fourth timeout on. It is
                                    // reopened only when a fresh enumeration lists as many ports
                                    // as comPort, because portIndex is an index into that list.
                                    if(retry >= REOPEN_RETRY_COUNT)
                                    {
                                        comPort_temp = SerialPort.getCommPorts();
                                        if(comPort_temp.length == comPort.length)
                                        {
                                            SerialComDeinit();
                                            SerialComInit(portIndex);
                                            System.out.println("Serial Port re-opened.");
                                        }
                                    }
                                    System.out.println("Communication time out detected.(PRP_UPDATE)");
                                    // Up to six 10 s timeouts, about a minute in total, can pass
                                    // before this stage gives up.
                                    send_flag_rdy = true;
                                    retry++;
                                }
                                // This is checked after the timeout step, so the sixth timeout
                                // moves to DONE on the same pass. DONE then finds retry equal to
                                // MAX_RETRY_NUM and reports a communication failure.
                                if(retry == MAX_RETRY_NUM) 
                                {
                                    System.out.println("Communication fail");
                                    updStage = DONE;
                                }
                                break;

                            case CONT_UPDATE:
                                //----------------------------------------------------------------------------------------
                                //  CONTINUE COMMAND IS SENT TO MCU
                                //  APPLICATION PACKAGE(512 BYTE) IS SENT TO MCU
                                //  MCU WRITES 512 BYTE TO FLASH MEMORY AND RESPONDS WITH VALIDITY
                                //  IF RESPONSE IS VALID, APPLICATION BINARY IS SENT UNTIL REMAINS LESS THAN 512BYTE
                                //----------------------------------------------------------------------------------------
                                              
                                //CONTINUE UPDATE COMMAND SEND
                                if(send_flag_cont)
                                {
                                    // Each block is announced with a start command that carries
                                    // the 512-byte size. The block itself is written only after an
                                    // ACK byte comes back.
                                    strCmdSend(UPD_PKG_SZ);
                                    send_flag_cont  = false;
                                    current_pack_sent = false;
                                    tmpTime = Instant.now();
                                }

                                 //MESSAGE RECEIVING
                                
                                if(comPort[comPortIndex].bytesAvailable()>0)
                                {
                                    //READING BYTE ACK BUFFER
                                    comPort[comPortIndex].readBytes(ackRxBuffer,1);
                                    
                                    // One byte is read per pass. ACK sends the next full block,
                                    // but only while full blocks remain; once pack_ctr equals
                                    // total_pack_number, an ACK here sends nothing.
                                    if((byteToUint8(ackRxBuffer[0]) == ACK) && (pack_ctr<total_pack_number))
                                    {
                                        cleanTxBuffer(UPD_PKG_SZ);
                                       
                                        //BINARY FILE SEND
                                        for (int i = 0; i < UPD_PKG_SZ ; i++)
                                        {
                                            // Block pack_ctr starts at file offset 16 + pack_ctr *
                                            // 512. For pack_ctr 2, that is file bytes 1040 to
                                            // 1551.
                                            binTxBuffer[i] = binaryFile[(pack_ctr * UPD_PKG_SZ) + i + HEADER_SIZE];
                                        }
                                        System.out.println("Package " + pack_ctr + " is sending...");
                                        binaryFileSend(UPD_PKG_SZ);
                                        pack_ctr++;
                                        // This is an integer percentage of full blocks: after 3 of
                                        // 8 blocks it reads 3*100/8 = 37. The last-block stage
                                        // sets it again once the tail is confirmed.
                                        updateProgressValue = (pack_ctr*100/total_pack_number);
                                        current_pack_sent   = true;
                                    }
                                    // NACK resends the start command without moving pack_ctr.
                                    if(byteToUint8(ackRxBuffer[0]) == NACK )
                                    {
                                        send_flag_cont = true;
                                    }
                                    // appACK confirms the block just sent. After the last full
                                    // block the update moves to the short tail; otherwise the next
                                    // start command goes out.
                                    if(byteToUint8(ackRxBuffer[0]) == appACK)
                                    {
                                        if(pack_ctr == total_pack_number)
                                        {
                                            send_flag_cont = false;
                                            updStage = LAST_PCK_UPDATE;
                                            send_flag_last = true;
                                            retry = 0;
                                            continue;
                                        }
                                        
                                        else
                                        {
                                            updStage = CONT_UPDATE;
                                            send_flag_cont = true;
                                            retry = 0;
                                            continue;
                                        }
                                    }
                                    else if(byteToUint8(ackRxBuffer[0]) == appNACK)
                                    {
                                        // The rejected block is sent again: pack_ctr steps back to
                                        // it, and a new start command is requested.
                                        send_flag_cont = true;
                                        pack_ctr--;
                                        System.out.println(pack_ctr + ". Package crc could not solved...");
                                    }
                                }
                                else //if bytes available is not bigger than 0...
                                {
                                    try
                                    {
                                        Thread.sleep(5);
                                    }
                                    catch(InterruptedException ex)
                                    {
                                        System.out.println(ex);
                                    }
                                }
                                //---------------------------------
                                //  COMMUNICATION ERROR SOLVING CODES
                                //---------------------------------
                                if(Duration.between(tmpTime,Instant.now()).toMillis() > 1000)
                                {
                                    // This stage's limit is a fixed 1000 ms from the last start
                                    // command.
                                    flushSerialPort();
                                    
                                    if(retry >= REOPEN_RETRY_COUNT)
                                    {
                                        comPort_temp = SerialPort.getCommPorts();
                                        if(comPort_temp.length == comPort.length)
                                        {
                                            SerialComDeinit();
                                            SerialComInit(portIndex);
                                            System.out.println("Serial Port re-opened.");
                                        }
                                    }
                                    System.out.println("Communication time out detected(CONT_UPDATE)");
                                    send_flag_cont = true;
                                    retry++;
                                    
                                    // A block that went out without an appACK is sent again,
                                    // because pack_ctr steps back to it before the new start
                                    // command.
                                    if(current_pack_sent )
                                    {
                                        pack_ctr--;
                                    }
                                }
                            
                                // Six 1 s timeouts in a row end this stage as a communication
                                // failure.
                                if(retry == MAX_RETRY_NUM) 
                                {
                                    System.out.println("Communication fail");
                                    updStage = DONE;
                                }
                                break;
                                
                            case LAST_PCK_UPDATE:
                                //----------------------------------------------------------------------------------------
                                //  LAST COMMAND IS SENT TO MCU
                                //  APPLICATION PACKAGE WHICH IS LESS THAN 512 BYTE IS SENT TO MCU
                                //  MCU WRITES THIS PACKEKGE TO FLASH MEMORY AND RESPONDS WITH VALIDITY
                                //  IF RESPONSE IS VALID, APPLICATION CRC CHECK PROCESS IS STARTED
                                //----------------------------------------------------------------------------------------                 
                                if(send_flag_last)
                                {
                                    // The stop command carries file byte 11 in byte 1 and the
                                    // residue length big-endian in bytes 3 and 4. Example: residue
                                    // 276 (0x0114) gives byte 3 = 0x01 and byte 4 = 0x14.
                                    stpCmdSend(residue,crcDecrypted);
                                    send_flag_last = false;
                                    tmpTime = Instant.now();
                                }
                                
                                //MESSAGE RECEIVING
                                
                                if(comPort[comPortIndex].bytesAvailable()>0)
                                {
                                    //READING BYTE ACK BUFFER
                                    comPort[comPortIndex].readBytes(ackRxBuffer,1);
                                    
                                    // ACK sends the tail. pack_ctr equals total_pack_number here,
                                    // so the copy starts right after the last full block. With
                                    // residue 0, binaryFileSend writes only the check byte, which
                                    // is 0xff for an empty block.
                                    if(byteToUint8(ackRxBuffer[0]) == ACK)
                                    {
                                        cleanTxBuffer(residue);
                                        //BINARY FILE SEND
                                        for (int i = 0; i < residue ; i++)
                                        {
                                            binTxBuffer[i] = binaryFile[(pack_ctr * UPD_PKG_SZ) + i + HEADER_SIZE];
                                        }
                                        System.out.println("Package " + pack_ctr + " is sending...");
                                        binaryFileSend(residue);      
                                    }
                                    if(byteToUint8(ackRxBuffer[0]) == NACK)
                                    {
                                        send_flag_last = true;           
                                    }
                                    if(byteToUint8(ackRxBuffer[0]) == appACK)
                                    {
                                        // pack_ctr equals total_pack_number in this stage, so
                                        // progress becomes 100.
                                        updateProgressValue = (pack_ctr*100/total_pack_number);
                                        send_flag_last = false;
                                        crc_check_flag = true;
                                        updStage = APP_CRC_CHECK;
                                        retry = 0;
                                        continue;
                                    }
                                    else if(byteToUint8(ackRxBuffer[0]) == appNACK)
                                    {
                                        // Both NACK and appNACK resend the stop command, and the
                                        // tail goes out again after the next ACK. Neither raises
                                        // retry.
                                        send_flag_last = true;
                                        System.out.println(pack_ctr + ". Package crc could not solved...");
                                    }
                                }
                                else //if bytes available is not bigger than 0...
                                {
                                    try
                                    {
                                        Thread.sleep(5);
                                    }
                                    catch(InterruptedException ex)
                                    {
                                        System.out.println(ex);
                                    }
                                }
                                
                                //---------------------------------
                                //  COMMUNICATION ERROR SOLVING CODES
                                //---------------------------------
                                if(Duration.between(tmpTime,Instant.now()).toMillis() > UPD_ACK_TOUT)
                                {
                                    // After 400 ms without appACK the stop command is resent, and
                                    // six such timeouts end the stage.
                                    flushSerialPort();
                                    
                                    if(retry >= REOPEN_RETRY_COUNT)
                                    {
                                        comPort_temp = SerialPort.getCommPorts();
                                        if(comPort_temp.length == comPort.length)
                                        {
                                            SerialComDeinit();
                                            SerialComInit(portIndex);
                                            System.out.println("Serial Port re-opened.");
                                        }
                                    }
                                    System.out.println("Communication time out detected(LAST_PCK_UPDATE)");
                                    send_flag_last = true;
                                    retry++;
                                }
                            
                                if(retry == MAX_RETRY_NUM) 
                                {
                                    System.out.println("Communication fail");
                                    updStage = DONE;
                                }
                                break;
                                
                            case APP_CRC_CHECK:                      
                                //----------------------------------------------------------------------------------------
                                //  EXTERNAL FLASH FUSE REGION READ
                                //  APPLICATION CRC IS COMPARED TO EXTERNAL FLASH FUSE REGOIN CRC
                                //  IF COMPARISON SUCCEED THEN UPDATE PROCESS IS COMPELTED SUCCESFULLY
                                //----------------------------------------------------------------------------------------     
                                if(crc_check_flag)
                                {
                                    // No command is sent in this stage. The flag only restarts the
                                    // 4 s timer, both on entry and after each timeout.
                                    crc_check_flag = false;
                                    tmpTime = Instant.now();
                                }

                                // The result frame arrives without an acknowledgement byte ahead
                                // of it, so more than five waiting bytes means a full six-byte
                                // frame.
                                if(comPort[comPortIndex].bytesAvailable()>5)
                                {
                                    
                                    comPort[comPortIndex].readBytes(crcChckRxBuffer,6);
                                    temp_crc_1 = (byte)CalculateCRC(crcChckRxBuffer,5);
                                    // DONE_RESP with a matching check byte finishes the update.
                                    // ERR_RESP counts as a failed check only with SW_CRC_CHECK_ERR
                                    // in byte 1. Any other frame is dropped, and the stage waits
                                    // for its timeout.
                                    if ((byteToUint8(crcChckRxBuffer[0]) == DONE_RESP) & (temp_crc_1 == crcChckRxBuffer[5]))
                                    {
                                        System.out.println("Crc Check OK...");
                                        updStage = DONE;
                                        continue;
                                    }
                                    else if((byteToUint8(crcChckRxBuffer[0]) == ERR_RESP) & (temp_crc_1 == crcChckRxBuffer[5]) & (crcChckRxBuffer[1]==SW_CRC_CHECK_ERR))
                                    {
                                        System.out.println("Crc Check Failed...");
                                        crc_check_failed = true;
                                        updStage = DONE;
                                        continue;
                                    }
                                    
                                }
                                else //if bytes available is not bigger than 5...
                                {
                                    try
                                    {
                                        Thread.sleep(5);
                                    }
                                    catch(InterruptedException ex)
                                    {
                                        System.out.println(ex);
                                    }
                                }
                                //---------------------------------
                                //  COMMUNICATION ERROR SOLVING CODES
                                //---------------------------------
                                if(Duration.between(tmpTime,Instant.now()).toMillis() > CRC_CHECK_TOUT)
                                {
                                    flushSerialPort();
                                    
                                    if(retry >=REOPEN_RETRY_COUNT)
                                    {
                                        comPort_temp = SerialPort.getCommPorts();
                                        if(comPort_temp.length == comPort.length)
                                        {
                                            SerialComDeinit();
                                            SerialComInit(portIndex);
                                            System.out.println("Serial Port re-opened.");
                                        }
                                    }
                                    System.out.println("Communication time out detected in CRC Check Process");
                                    // A timeout sends nothing here; it only restarts the wait.
                                    crc_check_flag = true;
                                    retry++;
                                }
                            
                                // Running out of retries here also sets crc_check_failed, so DONE
                                // reports a CRC check failure rather than a communication failure.
                                if(retry == MAX_RETRY_NUM) 
                                {
                                    System.out.println("Communication fail");
                                    crc_check_failed = true;
                                    updStage = DONE;
                                }
                                break;
                                
                            case DONE:  
                                // The causes are tested in this order, so a CRC failure hides any
                                // other cause.
                                if(crc_check_failed)
                                {
                                    System.out.println("Upgrading process canceled because of CRC Check.");
                                    isDeviceUpdateCompletedSuccesfully = false;
                                    isErrorWarning = true;
                                    errorWarningMessage = "Upgrading process canceled because of CRC Check.";
                                }
                                else if(hw_control_failed)
                                {
                                    System.out.println("Upgrading process canceled because of HW incompatible");
                                    isDeviceUpdateCompletedSuccesfully = false;
                                    isErrorWarning = true;
                                    errorWarningMessage = "Upgrading process canceled because of HW incompatible";
                                }
                                else if(retry == MAX_RETRY_NUM)
                                {
                                    // retry equals MAX_RETRY_NUM here only when the ready,
                                    // full-block or last-block stage used up its timeouts; every
                                    // reply that moves the update on resets retry to 0.
                                    System.out.println("Upgrading process canceled because of communication failure.");
                                    isDeviceUpdateCompletedSuccesfully = false;
                                    isErrorWarning = true;
                                    errorWarningMessage = "Upgrading process canceled because of communication failure.";
                                }
                                else if(sw_version_incompatible)
                                {
                                    System.out.println("It can incompatible version.");
                                    isDeviceUpdateCompletedSuccesfully = false;
                                    isErrorWarning = true;
                                    errorWarningMessage = "It can incompatible version.Are you sure you are using the correct software?";
                                }
                                else 
                                {
                                    System.out.println("Upgrading process done succesfully...");
                                    isDeviceUpdateCompletedSuccesfully = true;
                                }
                                // Setting isDeviceUpdateCompleted ends the loop after this pass.
                                isDeviceUpdateCompleted = true;
                                break;    
                            default:
                                System.out.println("unexpected state");
                                break;
                        }
                    }
                    // The port is closed here, whether DONE or a stop ended the loop.
                    SerialComDeinit();
                    }
                    catch(Exception ex)
                    {
                        // Any exception from the port or the arrays ends the thread here and is
                        // reported as a communication failure. On this path SerialComDeinit and
                        // the DONE branch are skipped, and isDeviceUpdateCompleted keeps its
                        // value.
                        isDeviceUpdateCompletedSuccesfully = false;
                        isErrorWarning = true;
                        errorWarningMessage = "Upgrading process canceled because of communication failure.";
                        System.out.println(ex); 
                    }
                }
            };
            updateThread.start(); 
        }
        
         /**
          * Asks the board for its bootloader version on a new thread, and the answer arrives
          * through GetBootloaderInfo. As in FirmwareUpdate, PortScan only starts its thread, so
          * the port opened is the one portIndex holds when this runs.
          */
         public void GetBootloaderVersion()
        {
             //----------------------------------------------------------------------------------------
            //  IC CONNECTED TO USB PORT DETECTED
            //  BOOTLOADER VERSION REQUEST THREAD CREATED
            //----------------------------------------------------------------------------------------
            final int GET_BOOT_VER      =   1;    
             
            getVerFlag = false;
            PortScan();
            SerialComInit(portIndex);

            Thread updateThread = new Thread()
            {
                @Override
                public void run()
                {
                    int updStage = GET_BOOT_VER;
                    
                    try{
                       
                        // The loop has no timeout: it ends only on a valid ID_RESP frame or an
                        // exception. The request is written again on every pass.
                        while(!getVerFlag)
                        {
                        
                        switch(updStage)
                        {
                            case GET_BOOT_VER:
                                //SEND REUEST BOOT COMMAND
                                //WAIT AND RECIVE THE BOOTLOADER VERSION
                                sendBootCmd();
                                break;
                                 
                           
                            default:
                        System.out.println("unexpected stage");
                                break;
                        }
                        
                         //MESSAGE RECEIVING
                               
                                if(comPort[comPortIndex].bytesAvailable()>6)
                                {
                                    //READING BYTE ACK BUFFER
                                    comPort[comPortIndex].readBytes(ackRxBuffer,1);

                                    //READING THE COMMAND RESPONSE
                                    comPort[comPortIndex].readBytes(cmdRxBuffer,6);
                                    // A frame is read only with at least seven bytes waiting: an
                                    // acknowledgement byte and the frame. Bytes 1 and 2 of a valid
                                    // ID_RESP frame are the major and minor version, read
                                    // unsigned. Unlike the device text, the minor number is not
                                    // zero-padded, so 1 and 3 show as v1.3.
                                    byte temp_crc = (byte)CalculateCRC(cmdRxBuffer,5);
                                    if ((temp_crc == cmdRxBuffer[5])&(ID_RESP == byteToUint8(cmdRxBuffer[0])))
                                    { 
                                        blMajor = byteToUint8(cmdRxBuffer[1]);
                                        blMinor = byteToUint8(cmdRxBuffer[2]);
                                        
                                        bootloaderInfo = "The LEGEND Bootloader Version:v"+blMajor+"."+blMinor;
                                        getVerFlag = true;
                                        SerialComDeinit();
                                        System.out.println("Received Bootloader Version :v"+byteToUint8(cmdRxBuffer[1]) +"."+byteToUint8(cmdRxBuffer[2]));
                                        return;
                                    }
                                    try
                                    {
                                        // The 500 ms pause follows only a frame that did not
                                        // match. With fewer than seven bytes waiting, the loop
                                        // sends the request again at once.
                                        Thread.sleep(500);
                                    }
                                    catch(InterruptedException ex)
                                    {
                                        System.out.println(ex);
                                    }
                                }
                        }
                    }
            
                    catch(Exception ex)
                    {
                                // Failures here use the update's warning fields, so they appear
                                // through IsUpdateErrorWarningExist, and getVerFlag stays false.
                                isDeviceUpdateCompletedSuccesfully = false;
                                isErrorWarning = true;
                                errorWarningMessage = "Upgrading process canceled because of communication failure";
                                System.err.println(ex);
                    }
                }
            };
            updateThread.start(); 
        }
        
        //----------------------------------------------------------------------------------------
        //  PORT SCAN FUNCTION
        //  IF DEVICE IS SOLVED, BOARD ID AND INFO IS UPDATED
        //----------------------------------------------------------------------------------------
        public void PortScan()
        {   
            // The scan goes over the full port list, enumerated afresh on each pass, until a board
            // answers or stopScanThread sets isDeviceScanCompleted. A pass with no valid reply is
            // simply followed by another.
            Thread scanThread = new Thread()
            {
                @Override
                public void run()
                {
                    // These are locals of the scan thread, so its reads do not touch the shared
                    // receive buffers used by the update and bootloader threads.
                    byte[] rcvAck           = new byte[1];
                    byte[] rcvDeviceInfo    = new byte[6];
                    byte calculated_crc = 0 ;
                    boolean ackRcvd = false;

                    try{
                    
                    while(!isDeviceScanCompleted)
                    {
                        comPort = SerialPort.getCommPorts();
                        // The flag is also checked before each port, so a found board or a stop
                        // ends the pass without opening further ports.
                        for(int i = 0;((i < comPort.length) & !isDeviceScanCompleted);++i)
                        {
                                System.out.println(comPort[i].getDescriptivePortName());
                                // Under jSerialComm's parameter order this is 115200 baud, 8 data
                                // bits, one stop bit and no parity; SerialComInit uses the same
                                // settings.
                                comPort[i].setComPortParameters(115200, 8, 1, 0);
                                comPort[i].openPort();
                                // The 1 s timeout is measured from this point, just before the ID
                                // request. The exception path below does not restart it.
                                Instant tmpTime = Instant.now();
                                idCmdSend(i);
                                
                            // on an exception the same port keeps being polled until its timeout
                            while(true)
                            {
                            try
                            {
                                while(true)
                                {
                                    // With no valid reply within 1 s, the port is closed and the
                                    // scan moves on to the next port.
                                    if(Duration.between(tmpTime, Instant.now()).toMillis() > 1000)
                                    {
                                        comPort[i].closePort();
                                        ackRcvd = false;
                                        break;
                                    }

                                    // Seven bytes are read per check: the acknowledgement plus one
                                    // frame. A frame that fails the test is dropped, and polling
                                    // goes on until the timeout.
                                    if(comPort[i].bytesAvailable() > 6)
                                    {
                                        comPort[i].readBytes(rcvAck,1);
                                        comPort[i].readBytes(rcvDeviceInfo,6);
                                        if (ackRcvd == false)
                                        {
                                            calculated_crc = (byte)CalculateCRC(rcvDeviceInfo,5);
                                            // A board counts as found when the leading byte is
                                            // ACK, byte 1 equals the main board ID, and byte 5
                                            // matches the XOR check over bytes 0 to 4. Byte 0 of
                                            // the frame is not tested.
                                            if( (byteToUint8(rcvAck[0])==ACK  ) && (byteToUint8(rcvDeviceInfo[1]) == mainBoardId[0]) && (byteToUint8(rcvDeviceInfo[5]) == byteToUint8(calculated_crc))   )
                                            {
                                                ackRcvd = true;
                                                System.out.println("TORVATOR DEVICE : "+comPort[i].getDescriptivePortName());
                                                // The port is closed again here; later callers
                                                // reopen it by this index through SerialComInit.
                                                portIndex = i;
                                                comPort[i].closePort();
                                                isDeviceScanCompleted = true;
                                            
                                                // These are assigned from signed bytes without
                                                // byteToUint8, so a byte of 0x80 or above is stored
                                                // as a negative int.
                                                boardID  = rcvDeviceInfo[1];
                                                boardREV = rcvDeviceInfo[2];
                                                swMajor  = rcvDeviceInfo[3];
                                                swMinor  = rcvDeviceInfo[4];
                                                // Minor numbers below 10 get a leading zero: major
                                                // 1, minor 7 shows as v1.07, while minor 15 shows as
                                                // v1.15.
                                                if(swMinor < 10)
                                                {
                                                    deviceInfo    = "The LEGEND Version:v"+swMajor+".0"+swMinor;
                                                }
                                                else
                                                {
                                                    deviceInfo    = "The LEGEND Version:v"+swMajor+"."+swMinor;
                                                }
                                                isDeviceDetected = true;
                                                isDeviceScanCompletedSuccesfuly = true;
                                                // This leaves the poll loop. The break after the try
                                                // then leaves the per-port loop, and the for
                                                // condition ends the pass because
                                                // isDeviceScanCompleted is now true.
                                                break;
                                            }
                                        }
                                    }
                                    else //if bytes available is not bigger than 6...
                                    {
                                        try
                                        {
                                            Thread.sleep(5);
                                        }
                                        catch(InterruptedException ex)
                                        {
                                            System.out.println(ex);
                                        }
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                isDeviceDetected = false;
                                System.out.println(ex);
                                continue;
                            }
                            break;
                            }
                        }
                    }
                    }
                    catch(Exception ex){
                        // An exception outside the per-port polling ends the scan thread without
                        // setting isDeviceScanCompleted or the success flag.
                        isDeviceDetected = false;
                        System.out.println(ex);
                    }
                }
            };
            scanThread.start();   
        }
        
        //----------------------------------------------------------------------------------------
        //  BINARY FILE READ FUNCTION
        //  SELECTED FILE READ AND CHECKED IF IT BELONGS TO TORVATOR GAME
        //  FIRMWARE INFO IS UPDATED
        //----------------------------------------------------------------------------------------
        public boolean ReadBinFile(String fileName) 
        {  
           // Both arrays are sized from the file's length. A missing file reports length 0, and
           // FileInputStream then throws, which is caught below.
           File binFile = new File(fileName);
           binaryFile = new byte[(int)binFile.length()];
           tempBinaryFile = new byte[(int)binFile.length()];
           
           int totalBytesRead = 0;
           try 
            { 
                InputStream input = new BufferedInputStream(new FileInputStream(binFile));

                // read may return fewer bytes than requested, so the loop continues from
                // totalBytesRead until the array is full.
                while (totalBytesRead < binaryFile.length)
                {
                    int bytesRemaining = binaryFile.length - totalBytesRead;
                    int bytesRead = input.read(binaryFile, totalBytesRead, bytesRemaining); 
                    if (bytesRead > 0)
                    {
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                }
                input.close();
                
                // File byte 11 is kept here and sent later in the stop command.
                crcDecrypted = binaryFile[HEADER_DEC_CRC_IDX];
                // A file shorter than 16 bytes makes the header reads or this copy throw
                // IndexOutOfBoundsException. The catch below turns that into an invalid file.
                System.arraycopy(binaryFile, 1, headerFile, 0, HEADER_SIZE - 1);
                headerCRC = (byte)CalculateCRC(headerFile, HEADER_SIZE - 1);
                System.arraycopy(binaryFile,HEADER_SIZE,tempBinaryFile,0,totalBytesRead-HEADER_SIZE);
                appCRC = (byte)CalculateCRC(tempBinaryFile,totalBytesRead-HEADER_SIZE);
                // Both check bytes start from 0xff, so their XOR cancels those starts: crcEncAll
                // equals the XOR of every file byte from 1 to the end, and byte 0 must match it.
                crcEncAll = (byte)(headerCRC ^ appCRC);
                // Both tests must pass: the check byte must match, and file byte 10 must equal the
                // main board ID. On failure, firmwareInfo keeps its earlier value.
                if((crcEncAll == binaryFile[HEADER_ENC_CRC_IDX]) & (byteToUint8(binaryFile[HEADER_DEV_TYPE_IDX])==mainBoardId[0]))
                    
                {
                    System.out.println("valid binary file has been selected");
                    firmwareSwMajor = headerFile[HEADER_SW_MAJOR_IDX];
                    firmwareSwMinor = headerFile[HEADER_SW_MINOR_IDX];
                    firmwareHwMajor = headerFile[HEADER_HW_MAJOR_IDX];
                    firmwareHwMinor = headerFile[HEADER_HW_MINOR_IDX];
                    // The same zero padding applies here: SW major 2, minor 3 shows as v2.03.
                    if(firmwareSwMinor < 10)
                    {
                        firmwareInfo    = "The LEGEND Version:v"+firmwareSwMajor+".0"+firmwareSwMinor;
                    }
                    else
                    {
                        firmwareInfo    = "The LEGEND Version:v"+firmwareSwMajor+"."+firmwareSwMinor;
                    }
                    isFirmwareValid = true;
                }
                else
                {
                    isFirmwareValid = false;
                    System.out.println("invalid binary file has been selected");
                }
            } 
           catch (IOException | IndexOutOfBoundsException ex) 
           {
                isFirmwareValid = false;
                System.out.println(ex);
           }  
           return isFirmwareValid;
        }

        //----------------------------------------------------------------------------------------
        //  USBSERIAL RELATED FUNCTIONS
        //----------------------------------------------------------------------------------------
        void SerialComInit(int portIndex)
        {
            // Enumerates the ports again and opens the one at portIndex with the scan's settings.
            // An exception is printed and not passed on, so the caller continues either way.
            comPortIndex = portIndex;
            comPort = SerialPort.getCommPorts();
            try
            {
                comPort[comPortIndex].setComPortParameters(115200, 8, 1, 0);
                comPort[comPortIndex].openPort();  
            }
            catch(Exception ex)
            {
               System.out.println(ex);  
            }
        }
        
        void SerialComDeinit()
        {
            // Closes whichever port comPortIndex selects in the current comPort list.
            comPort[comPortIndex].closePort();
        }

        //----------------------------------------------------------------------------------------
        //  CRC CALCULATE FUNCTION
        //----------------------------------------------------------------------------------------
        int CalculateCRC(byte arr[],int size)
        {
            // Computes the XOR of the first size bytes, starting from 0xff. Signed bytes widen
            // with their sign, so high bits of the int can be set, and callers keep only the low
            // byte by casting. Example: {0x81,0,0,0,0} gives 0xff ^ 0x81 = 0x7e, and size 0
            // returns 0xff.
            int crc = 0xff;
            
            for(int ctr= 0; ctr < size; ctr++)
            { 
               crc = crc ^ arr[ctr];
            }
            return (crc);    
        }
        
        //----------------------------------------------------------------------------------------
        //  MESSAGE TRANSMIT FUNCTIONS
        //----------------------------------------------------------------------------------------
        void rdyCmdSend()
        {
            // All senders below share one frame layout: byte 0 is the command, bytes 1 to 4 are
            // the payload, and byte 5 is the check over bytes 0 to 4, with the board ID byte sent
            // first. Here the payload is the file's SW and HW major and minor versions.
            byte[] rdySendBuffer    = new byte[6];
            rdySendBuffer[0] = UPD_PRP_CMD;
            rdySendBuffer[1] = (byte)firmwareSwMajor;
            rdySendBuffer[2] = (byte)firmwareSwMinor;
            rdySendBuffer[3] = (byte)firmwareHwMajor;
            rdySendBuffer[4] = (byte)firmwareHwMinor;
            rdySendBuffer[5] = (byte)CalculateCRC(rdySendBuffer,5);
            comPort[comPortIndex].writeBytes(mainBoardId,1);
            comPort[comPortIndex].writeBytes(rdySendBuffer,6);     
        }
        
        void sendBootCmd()
        {
            byte[] getBootVerBuffer    = new byte[6];
            // This request carries no payload; GetBootloaderVersion waits for an ID_RESP frame in
            // reply.
            getBootVerBuffer[0] = GET_BL_VERSION;
            getBootVerBuffer[1] = 0;
            getBootVerBuffer[2] = 0;
            getBootVerBuffer[3] = 0;
            getBootVerBuffer[4] = 0;
            getBootVerBuffer[5] = (byte)CalculateCRC(getBootVerBuffer,5);
            comPort[comPortIndex].writeBytes(mainBoardId,1);
            comPort[comPortIndex].writeBytes(getBootVerBuffer,6);     
        }
        
        void idCmdSend(int idxTry)
        {
            byte[] idSendBuffer    = new byte[6];
            // The port index is passed in because the scan probes each port before comPortIndex is
            // set.
            idSendBuffer[0] = (byte)GET_ID_CMD;
            idSendBuffer[1] = 0;
            idSendBuffer[2] = 0;
            idSendBuffer[3] = 0;
            idSendBuffer[4] = 0;
            idSendBuffer[5] = (byte)CalculateCRC(idSendBuffer,5);
            comPort[idxTry].writeBytes(mainBoardId,1);
            comPort[idxTry].writeBytes(idSendBuffer,6);     
        }
        
        
        void strCmdSend(int size)
        {
            byte[] strSendBuffer    = new byte[6];
            // The size goes big-endian into bytes 3 and 4, so 512 becomes 0x02 and 0x00. Only the
            // low 16 bits are sent.
            int size_low = size & 0xff;
            int size_high = (size & 0xff00) >> 8;
            strSendBuffer[0] = (byte)UPD_STR_CMD;
            strSendBuffer[1] = 0;
            strSendBuffer[2] = 0;
            strSendBuffer[3] = (byte)size_high;
            strSendBuffer[4] = (byte)size_low;
            strSendBuffer[5] = (byte)CalculateCRC(strSendBuffer,5);
            
            comPort[comPortIndex].writeBytes(mainBoardId,1);
            comPort[comPortIndex].writeBytes(strSendBuffer,6);    
        }
        
        void stpCmdSend(int size,int crcDec)
        {
            byte[] stpSendBuffer    = new byte[6];
            int size_low = size & 0xff;
            int size_high = (size & 0xff00) >> 8;          
            stpSendBuffer[0] = (byte)UPD_STP_CMD;
            // crcDec goes in byte 1, and the size goes big-endian into bytes 3 and 4, as in
            // strCmdSend.
            stpSendBuffer[1] = (byte)crcDec;
            stpSendBuffer[2] = 0;
            stpSendBuffer[3] = (byte)size_high;
            stpSendBuffer[4] = (byte)size_low;
            stpSendBuffer[5] = (byte)CalculateCRC(stpSendBuffer,5);
            
            comPort[comPortIndex].writeBytes(mainBoardId,1);
            comPort[comPortIndex].writeBytes(stpSendBuffer,6);    
        }
        
        void packNumberCmdSend(int packNumber)
        {
            byte[] packNumberSendBuffer    = new byte[6];
            // Unlike the start and stop commands, the count sits big-endian in bytes 1 and 2; 3
            // blocks give 0x00 and 0x03.
            int packNumber_low = packNumber & 0xff;
            int packNumber_high = (packNumber & 0xff00) >> 8;          
            packNumberSendBuffer[0] = (byte)PACK_SIZE_CMD;
            packNumberSendBuffer[1] = (byte)packNumber_high;
            packNumberSendBuffer[2] = (byte)packNumber_low;
            packNumberSendBuffer[3] = 0;
            packNumberSendBuffer[4] = 0;
            packNumberSendBuffer[5] = (byte)CalculateCRC(packNumberSendBuffer,5);
            
            comPort[comPortIndex].writeBytes(mainBoardId,1);
            comPort[comPortIndex].writeBytes(packNumberSendBuffer,6);    
        }
        void binaryFileSend(int size)
        {
            byte[] crc = new byte[1];
            // The data bytes go out first, followed by one check byte computed over those same
            // bytes.
            crc[0] = (byte)CalculateCRC(binTxBuffer, size);
            comPort[comPortIndex].writeBytes(binTxBuffer,size);
            comPort[comPortIndex].writeBytes(crc,1);
        }
        
        //----------------------------------------------------------------------------------------
        //  OTHER USEFUL FUNCTIONS
        //----------------------------------------------------------------------------------------
        void cleanTxBuffer(int size)
        {
            // Zeroes the first size bytes of binTxBuffer; the copy loops that follow then write
            // the same range.
            for(int i=0; i<size; i++)
            {
                binTxBuffer[i] = 0;
            }
        }
        
        void flushSerialPort()
        {
        // Reads and discards everything currently waiting, so a reply to an earlier command is not
        // taken as the answer to the command about to be resent.
        int clearBytesNumber = comPort[comPortIndex].bytesAvailable();
        if(clearBytesNumber>0) 
        {
            byte dummyRxBuffer[] = new byte[clearBytesNumber];
            comPort[comPortIndex].readBytes(dummyRxBuffer,clearBytesNumber);
        }
                                    
        }
        int byteToUint8(byte prm)
        {
            // Masks the signed byte to the range 0 to 255 so it can be compared with int codes.
            // Example: the byte 0x91 holds -111, and masking gives 145, which equals ACK.
            return prm & 0XFF;
        }
        
      
        public synchronized void stopScanThread() 
        {
            // The scan thread also sets this flag itself on success. Because the field is
            // volatile, the scan thread sees the change and stops at its next check.
            isDeviceScanCompleted = true;
        }
         public synchronized void stopUpdateThread() 
        {
            // The update loop leaves at its next check. The DONE branch, which sets the result, is
            // then not run; the port is closed after the loop.
            isDeviceUpdateCompleted = true;
        }
    }
