/*
 * Declares the operations the updater UI calls on a device class: matching a class ID, scanning
 * for a device, loading and checking firmware, running and polling an update, and reading
 * bootloader information.
 */
package com.ui;

public interface UIControlInterface {
    
    int     GetClassDeviceID();
    void    StartDeviceScan();
    void    StopDeviceScan();
    boolean IsDeviceScanCopleted();
    boolean IsDeviceDetected();
    String  GetDeviceDefinition();
    void    SetFirmwarePath(String filePath);
    boolean IsFirmwareValid();
    String  GetFirmwareInfo();
    String  GetBootloaderInfo();
    void    StartDeviceUpdate();
    void    StartGetBootloaderVersion();
    boolean IsDeviceUpdateCompleted();
    void    StopDeviceUpdate();
    boolean IsUpdateErrorWarningExist();
    String  GetUpdateErrorWarningMessage();
    int     GetUpdateProgressValue();
    
}
