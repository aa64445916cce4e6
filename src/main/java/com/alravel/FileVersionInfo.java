/*
 * One image's header fields and bytes, filled by GetFileVersionInformation; fwStartIndex is the
 * image's offset within the file.
 */
package com.alravel;

class FileVersionInfo
{
    public byte brandModel;
    public byte deviceType;
    public byte crc;
    public int fwSize;
    public int fwStartIndex;
    byte [] fwData;
    public VersionInformation hwVersion = new VersionInformation();
    public VersionInformation swVersion = new VersionInformation();
}
