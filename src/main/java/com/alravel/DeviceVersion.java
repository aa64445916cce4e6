/*
 * Holder for a device's brand-model byte, device type and three version records, each created up
 * front.
 */
package com.alravel;

class DeviceVersion
{
    public byte brandModel;
    public byte deviceType;
    VersionInformation hwVersion = new VersionInformation();
    VersionInformation swVersion = new VersionInformation();
    VersionInformation blVersion = new VersionInformation();    
}
