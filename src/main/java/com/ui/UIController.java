/*
 * Drives a firmware update tool around a Swing window. The user picks a .bin file; its header is
 * checksummed and its three-byte class ID picks one of two device objects. That device then checks
 * the firmware, and a background thread polls its scan until a device is found. The update button
 * starts a second polling thread that mirrors progress, enforces a stall timeout and ends in
 * success, failure or program exit. All state is static and shared by the event thread and these
 * workers, and every device call depends on currentDevice having been chosen by a valid file.
 */
package com.ui;

import com.torvator.TorvatorDevice;
import com.alravel.SimplexDevice;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

final class UIController {
    
    /**
     * The constructor writes this into the version label, replacing the text set in UpdateUI.
     */
    private static final String SOFTWARE_VERSION = "v0.5";
    private static final int NUM_OF_DEVICE_CLASSES = 2;
    /**
     * Sized by NUM_OF_DEVICE_CLASSES; InitDeviceClassList must fill every slot, because
     * IsFileValid calls GetClassDeviceID on each entry it loops over.
     */
    private static final UIControlInterface[] deviceClassList = new UIControlInterface [NUM_OF_DEVICE_CLASSES];
    /**
     * Byte offset 12 of the binary, where the three-byte little-endian class ID starts; the check
     * byte over those three bytes sits at offset 15.
     */
    private static final int DEVICE_ID_FILE_INDEX = 0xC;
    /**
     * In milliseconds; with a 200 ms poll the scan thread checks the device about 300 times before
     * giving up after 60 s.
     */
    private static final int DEVICE_SCAN_TIMEOUT = 60000;
    /**
     * A stall limit, not a total limit: the update thread restarts its clock each time the
     * progress value changes to a nonzero value.
     */
    private static final int DEVICE_UPDATE_TIMEOUT = 30000;
    
    /**
     * Set only by IsFileValid when a class ID matches; it stays null until the first valid file,
     * and a later failed match leaves the previous device in place.
     */
    private static UIControlInterface currentDevice;
    private static UpdateUI ui;
    private static  File file;
    private static String filePath;
    private static byte[] fileContent;
    private static int deviceClassID;
    /**
     * True only after a file passes both the header check and the device's firmware check; it also
     * picks the chooser's start folder and how Cancel restores the buttons.
     */
    static private boolean isFileSelected = false;
    /**
     * Loop flag for the update thread, set by a finished update or by UpdateFailed.
     */
    private static boolean isUpdateCmplt = false;
    
    //Set it for test
    private static boolean TEST_TEAM_FLAG = false;

    //Form loads and initialize our device classes
    UIController() {
        ui = new UpdateUI();
        // Only the show call is queued to the event thread; the label and visibility changes below
        // run at once on the calling thread.
        EventQueue.invokeLater(new Runnable() { @Override public void run() { ui.setVisible(true); } });
        ui.getLabelVersion().setText(SOFTWARE_VERSION);
        if(! TEST_TEAM_FLAG){
            ui.getCheckCloseAfter().setEnabled(false);
            ui.getCheckCloseAfter().setVisible(false);
            ui.getBootButton().setVisible(false);
            ui.getLabelBootVerInfo().setEnabled(false);
            ui.getLabelBootVerInfo().setVisible(false);
        }
        else {
            ui.getCheckCloseAfter().setEnabled(true);
            ui.getCheckCloseAfter().setVisible(true);
            ui.getBootButton().setVisible(true);
            ui.getLabelBootVerInfo().setEnabled(true);
            ui.getLabelBootVerInfo().setVisible(true);
        }
        // Must run before any file is chosen, since IsFileValid searches this list.
        InitDeviceClassList();
    }
    
    //Our parity byte generator
    private static byte CalculateCRC(byte[] data, int len, int start){
        // XOR of len bytes seeded with 0xFF; for the bytes 01 02 03 this gives FF^01=FE, FE^02=FC,
        // FC^03=FF, so the file's check byte must be FF.
        byte crc = (byte) 0xff;
        for(int i = start; i < len + start; i++){   //Go through with XOR operation for len. bytes starting from specified point
            crc = (byte)(crc ^ data[i]);
        }
        return crc;
    }
    
    //Byte array handler (little-endian bytes to int)
    private static int ToInt32(byte[] inBytes, int input, int convnum){
        int out = 0, hlp = 0; //Result of conversion and the temporary container
        // Byte i is shifted left by 8*i, so the first byte is the lowest; bytes 34 12 with convnum
        // 2 give 0x1234.
        for(int i=0; i<convnum;i++){
            hlp = inBytes[i+input];
            // Without the mask a byte such as F0 would be sign-extended to FFFFFFF0 and set every
            // higher bit of out.
            hlp &= 0x000000ff; //Use mask due to do operation(s) on "int".
            hlp <<= (8*i);
            out |= hlp;
            hlp = 0;
        }
        return out; //Return int equivalent of bytes
    }
    
    //Initialize device class objects and insert them inside the list
    private static void InitDeviceClassList(){
        // Index order only decides which class wins if both report the same ID.
        deviceClassList[0] = new SimplexDevice();
        deviceClassList[1] = new TorvatorDevice();
    }
    
    //Return UI to start mode
    private static void ResetUI(){
        // The boot button's state is left untouched here, so it keeps whatever DeviceScan or the
        // cancel path last gave it.
        ui.getButtonFileSelect().setEnabled(true);
        ui.getButtonUpdate().setEnabled(false);
        ui.getFieldFirmware().setText(" ");
        ui.getLabelMessage().setText("Connect the device!");
        ui.getLabelDevice().setText(" ");
        ui.getLabelFirmwareInfo().setText("Select binary file!");
        ui.getProgressbar().setValue(0);
        ui.getProgressbar().setIndeterminate(false);        
    }
    
    //Verifies the binary file's integrity
    private static boolean IsFileValid(String filePath) {
        boolean result = false;
        //If file is available do CRC checking
        if(ReadBinFile(filePath) && fileContent.length > DEVICE_ID_FILE_INDEX+3 && (CalculateCRC(fileContent,3,DEVICE_ID_FILE_INDEX) == fileContent[DEVICE_ID_FILE_INDEX+3])){
            // For the header bytes 01 02 03 the class ID is 0x030201 (197121), which must equal
            // one device's GetClassDeviceID.
            deviceClassID = ToInt32(fileContent,DEVICE_ID_FILE_INDEX,3);
            for(int i = 0;i<NUM_OF_DEVICE_CLASSES; i++){
                // The first matching class is taken; if none matches, the result stays false.
                if(deviceClassList[i].GetClassDeviceID() == deviceClassID){
                    currentDevice = deviceClassList[i];
                    result = true; //updates current device usage
                    break;
                }
            }
        }
        return result;
    }
     
    //Retrieves firmware into memory for IsFileValid
    private static boolean ReadBinFile(String filePath) {
        boolean result = false;
        File binFile = new File(filePath);
        // The buffer is sized to the whole file, so the entire binary is held in memory.
        fileContent = new byte[(int) binFile.length()];
        try {
            int offset = 0;
            int nHasread;
            InputStream input = new BufferedInputStream(new FileInputStream(binFile));
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full.
            while ((offset < fileContent.length)) 
            {
                int nToRead = fileContent.length - offset;
                nHasread = input.read(fileContent, offset, nToRead);
                if (nHasread > 0) 
                {
                    offset += nHasread;
                }
            }
            input.close();
            result = true;
        } 
        catch (IOException ex) {
            Logger.getLogger(UIController.class.getName()).log(Level.WARNING, null, ex);
            // The result stays false, so IsFileValid rejects the file after this message.
            ui.getLabelMessage().setText("File read error!");
        }
        return result; 
    }
    
    //Start scanning for compatible detectors
    private static void DeviceScan(){
        // The device scan is started on the caller's thread; the thread below only polls for its
        // outcome.
        currentDevice.StartDeviceScan();
        //Open new thread to not lock UI main thread
        Thread deviceScanThread = new Thread() {
            @Override
            public void run() {
                ui.getLabelMessage().setText("Waiting for device connection...");
                ui.getProgressbar().setIndeterminate(true);
                Instant tmp = Instant.now();
                while(true) {          //Timeout check if device check get stacked
                    // Once 60 s have passed with no finished scan, scanning stops and the user
                    // must pick the file again.
                    if(Duration.between(tmp, Instant.now()).toMillis() >= DEVICE_SCAN_TIMEOUT) {
                        currentDevice.StopDeviceScan();
                        ResetUI();
                        ui.getLabelMessage().setText("Select correct binary file for your device!");
                        isFileSelected = false;
                        break;
                    }
                    else if(currentDevice.IsDeviceScanCopleted()){  
                        // Detection is read only after the device reports the scan as finished.
                        if(currentDevice.IsDeviceDetected()) {
                            ui.getLabelDevice().setText("Device : " + currentDevice.GetDeviceDefinition());
                            ui.getButtonFileSelect().setEnabled(true);
                            ui.getButtonUpdate().setEnabled(true);
                            // Besides the cancel path with a file already chosen, this is the only
                            // place that enables the boot button.
                            ui.getBootButton().setEnabled(true);
                            ui.getLabelMessage().setText("Device is ready to update.");
                        }
                        else{
                            ResetUI();
                            ui.getLabelDevice().setText("Check your device connection! Try reconnect.");
                            ui.getLabelMessage().setText("Select correct binary file for your device!");
                            isFileSelected = false;
                        }
                        break;
                    }
                    else {
                        try {
                            TimeUnit.MILLISECONDS.sleep(200);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(UIController.class.getName()).log(Level.SEVERE, null, ex);
                            ui.getLabelDevice().setText("Software error! Please retry.");
                            currentDevice.StopDeviceScan();
                            ResetUI();
                            break;
                        }
                    }
                }
                // Runs after every exit from the loop, whether by timeout, result or interruption.
                ui.getProgressbar().setIndeterminate(false);
            }
        };
        deviceScanThread.start();
    }
    
    //Performs StartDeviceUpdate method from upper class asynchronously to not to lock UI main thread
    private static void DeviceUpdate(){
        // The update is started before the polling thread, so the first poll already sees the
        // device's state.
        currentDevice.StartDeviceUpdate();
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                Instant tmpTime = Instant.now();
                // Starting at -1 makes the first reading always differ, including a first value of
                // 0.
                int currentProgressValue = -1;
                isUpdateCmplt = false;
                while(!isUpdateCmplt){
                    if(currentDevice.IsDeviceUpdateCompleted()){    //Device finished the update operation
                        try {
                            // invokeAndWait holds this thread until the user closes the dialog, so
                            // exit or rescan happens only afterwards.
                            EventQueue.invokeAndWait(new Runnable() { @Override public void run() {JOptionPane.showMessageDialog(ui,"Update completed!", "Update",JOptionPane.INFORMATION_MESSAGE);}});
                        } catch (InterruptedException | InvocationTargetException ex) {
                            Logger.getLogger(UIController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if(ui.getCheckCloseAfter().isSelected()){
                            System.exit(0);
                        }
                        else{
                            isUpdateCmplt = true;
                            ui.getProgressbar().setValue(0);
                            // Rescans with the same device object and firmware, so the window
                            // waits for the next device to connect.
                            DeviceScan();
                        }
                    }
                    else if(Duration.between(tmpTime, Instant.now()).toMillis() > DEVICE_UPDATE_TIMEOUT){
                        // UpdateFailed sets isUpdateCmplt, so the loop ends after this pass's
                        // sleep.
                        UpdateFailed("Device is not responding. Please retry!");
                    }
                    else if(currentDevice.IsUpdateErrorWarningExist()){
                        UpdateFailed(currentDevice.GetUpdateErrorWarningMessage());
                    }
                    else{   //Check if the progress value is the same with previous one or not. If not, reset countdown
                        int progressValue = currentDevice.GetUpdateProgressValue();
                        if(currentProgressValue != progressValue){
                            currentProgressValue = progressValue;
                            // A zero reading does not reset the stall clock.
                            if(currentProgressValue == 0){  //Zero progress is shown as infinite progress
                                ui.getProgressbar().setIndeterminate(true);
                            }
                            else {
                                ui.getProgressbar().setIndeterminate(false);
                                ui.getProgressbar().setValue(currentProgressValue);
                                tmpTime = Instant.now();
                            }
                        }
                    }
                    // The sleep runs on every pass, including the one that just finished or failed
                    // the update.
                    try {
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(UIController.class.getName()).log(Level.SEVERE, null, ex);
                        UpdateFailed("Software error! Please retry.");
                        break;
                    }
                }
            }
        };
        updateThread.start();
    }
    
    /**
     * Blocks the calling worker thread until the user dismisses the error dialog.
     */
    private static void ShowErrorWarning(String message) {
        //Another tread is required since code will stop until user presses OK button on message dialog
        try {
            EventQueue.invokeAndWait(new Runnable() { @Override public void run() {JOptionPane.showMessageDialog(ui,message, "Update",JOptionPane.ERROR_MESSAGE);}});
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(UIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Steps run in order: stop the device, reset the window, show the error and wait for it, then
     * set the flag, so the update loop ends only after the dialog is closed.
     */
    private static void UpdateFailed(String msg) {
        currentDevice.StopDeviceUpdate();
        ResetUI();
        isFileSelected = false;
        ui.getLabelMessage().setText("Reconnect the device and reselect file!");
        ShowErrorWarning(msg);
        isUpdateCmplt = true;
    }
    
    /**
     * Runs on the event thread from the file button; an accepted file goes through the header
     * check, then the device's firmware check, and finally starts the device scan.
     */
    static void ActionFileSelect() {
        JFileChooser fc;
        if (isFileSelected){
            // After an accepted file, the chooser opens at that file's path.
            fc = new JFileChooser(filePath);
        }
        else {
            fc = new JFileChooser();
        }
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Folders are accepted so the user can browse into them; FILES_ONLY below still
                // prevents choosing one.
                return f.getName().endsWith(".bin") || f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Binary";
            }

        };
        fc.setFileFilter(filter);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Disabled while the dialog is open and re-enabled on Cancel only if a file had already
        // been accepted.
        ui.getButtonUpdate().setEnabled(false);
        int returnVal = fc.showOpenDialog(ui);
        if (returnVal == JFileChooser.APPROVE_OPTION) { //File selected
            file = fc.getSelectedFile();
            filePath = file.getAbsolutePath();
            ui.getFieldFirmware().setText(file.getName());
            // The chooser's accept-all filter is still offered, so a name without .bin can reach
            // this point and is rejected here.
            if (file.getName().endsWith(".bin")){
                ui.getLabelMessage().setText(" ");
                if (IsFileValid(filePath)) {  //Check CRC and device class of the file
                    ui.getButtonFileSelect().setEnabled(false);
                    // The path must be given to the device before IsFirmwareValid is asked.
                    currentDevice.SetFirmwarePath(filePath);
                    if (currentDevice.IsFirmwareValid()){//Check firmware validity of selected firmware
                        isFileSelected = true;
                        ui.getLabelDevice().setText(" ");
                        ui.getLabelMessage().setText("Binary file is valid.");
                        ui.getLabelFirmwareInfo().setText("Firmware to load : " + currentDevice.GetFirmwareInfo());
                        DeviceScan();   //Starts to wait device to be plugged-in
                    } 
                    else {
                        isFileSelected = false;
                        ResetUI();
                        ui.getLabelMessage().setText("Binary file is not valid!");
                    }
                } 
                else { //CRC or device class check failed
                    isFileSelected = false;
                    ResetUI();
                    ui.getLabelMessage().setText("Binary file is not valid!");
                }
            }
            else {
                isFileSelected = false;
                ResetUI();
                ui.getLabelMessage().setText("The file is not a binary file!");
            }
        } //end if
        else {      //cancel button pressed
            // Cancel keeps an already accepted file usable without scanning again.
            if(isFileSelected){ //User already selected a file
                ui.getButtonUpdate().setEnabled(true);
                ui.getBootButton().setEnabled(true);
            }
            else { //User hasn't selected a file
                ResetUI();
            }
        }
    }
    
    /**
     * Called from the update button, which DeviceScan enables only after a device is found; the
     * boot button is left as it is.
     */
    static void ActionUpdate(){
        ui.getButtonFileSelect().setEnabled(false);
        ui.getButtonUpdate().setEnabled(false);
        ui.getProgressbar().setIndeterminate(false);
        ui.getProgressbar().setValue(0);
        ui.getLabelMessage().setText("Updating...");
        DeviceUpdate();
    }    

    static void ActionBootButton(){
        // The bootloader information is read right after the request, on the event thread, with no
        // polling.
        currentDevice.StartGetBootloaderVersion();
        ui.getLabelBootVerInfo().setText(currentDevice.GetBootloaderInfo());
    }
    
    /**
     * Chooses the Nimbus look and feel when it is installed, then builds the window; on any
     * failure the default look is kept.
     */
    public static void main(String args[]){
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(UpdateUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        new UIController();   //Actual main will not stop to not finish UI
    }
}
