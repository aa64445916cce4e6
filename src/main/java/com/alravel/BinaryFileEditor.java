/*
 * Loads a firmware file into memory and checks that it holds one or two images, each preceded by a
 * 32-byte header that starts with two marker bytes and stores its image size, least significant
 * byte first, in bytes 16 to 19. IsBinaryFileValid reads the whole file through ReadBinaryFile,
 * walks the header chain with CheckHeaderSTX, and then checks the brand-model and device-type
 * bytes. fileContent, fw1Size and fw2Size are shared state left behind by that validation.
 * GetFileVersionInformation reads only that state, so it gives meaningful results only after
 * IsBinaryFileValid has returned true.
 */
package com.alravel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class BinaryFileEditor 
{
    /**
     * Each image sits directly after its own header of this many bytes, so a second header starts
     * at HEADER_SIZE + fw1Size.
     */
    private final int HEADER_SIZE = 32;
    
    private final byte HEADER_STX_0 = (byte)0xA7;
    private final byte HEADER_STX_1 = 0x1F;
    
    /**
     * Offsets are relative to the start of a header; for the second header the code adds fw1Size +
     * HEADER_SIZE to each one.
     */
    private final int H_INDEX_STX_0 = 0;
    private final int H_INDEX_STX_1 = 1;
    private final int H_INDEX_BRAND_MODEL = 2;
    private final int H_INDEX_DEV_TYPE = 3;
    private final int H_INDEX_HW_VER_MAJOR = 4;
    private final int H_INDEX_HW_VER_MINOR = 5;
    private final int H_INDEX_HW_VER_PATCH = 6;
    private final int H_INDEX_SW_VER_MAJOR = 7;
    private final int H_INDEX_SW_VER_MINOR = 8;
    private final int H_INDEX_SW_VER_PATCH = 9;
    private final int H_INDEX_CRC = 10;
    private final int H_INDEX_DUMMY_BYTE = 11;
    private final int H_INDEX_CLASS_ID_0 = 12;
    private final int H_INDEX_CLASS_ID_1 = 13;
    private final int H_INDEX_CLASS_ID_2 = 14;
    private final int H_INDEX_CLASS_ID_CRC = 15;
    /**
     * These four bytes form the image size, least significant first, as decoded by toInt32.
     */
    private final int H_INDEX_FW_SIZE_0 = 16;
    private final int H_INDEX_FW_SIZE_1 = 17;
    private final int H_INDEX_FW_SIZE_2 = 18;
    private final int H_INDEX_FW_SIZE_3 = 19;
    private final int H_INDEX_MAX = 20;
    
    private final byte SIMPLEX_BRAND_MODEL = 0x0D;
    private final byte SIMPLEX_SYSTEM_DEV_TYPE = 0x0A;
    private final byte SIMPLEX_COIL_DEV_TYPE = 0x0F;
    
    /**
     * fileContent is the whole file; fw1Size and fw2Size are left at zero when an image is absent
     * or the header chain is rejected.
     */
    byte[] fileContent;  
    int fw1Size, fw2Size;
    
    /**
     * Returns true only for a well-formed header chain where every header has the
     * SIMPLEX_BRAND_MODEL byte. A single image must be the system type; two images must be one
     * system and one coil, in either order.
     */
    boolean IsBinaryFileValid(String filePath)
    {
        boolean result = false;
        
        try
        {
            if(ReadBinaryFile(filePath))
            {
                if(CheckHeaderSTX())
                {
                    // fw2Size is zero when the file ends exactly after the first image.
                    if(fw2Size == 0)
                    {
                        if((fileContent[H_INDEX_BRAND_MODEL] == SIMPLEX_BRAND_MODEL) &&
                            (fileContent[H_INDEX_DEV_TYPE] == SIMPLEX_SYSTEM_DEV_TYPE))
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        // For example, with fw1Size 1000 the second header starts at 1032, so its
                        // device type is at 1035.
                        int secondFwOffset = (fw1Size + HEADER_SIZE);
                        
                        if((fileContent[H_INDEX_BRAND_MODEL] == SIMPLEX_BRAND_MODEL) &&
                            (fileContent[H_INDEX_BRAND_MODEL + secondFwOffset] == SIMPLEX_BRAND_MODEL))
                        {
                            if((fileContent[H_INDEX_DEV_TYPE] == SIMPLEX_SYSTEM_DEV_TYPE) &&
                                (fileContent[H_INDEX_DEV_TYPE + secondFwOffset] == SIMPLEX_COIL_DEV_TYPE))
                            {
                                result = true;
                            }
                            else if((fileContent[H_INDEX_DEV_TYPE] == SIMPLEX_COIL_DEV_TYPE) &&
                                (fileContent[H_INDEX_DEV_TYPE + secondFwOffset] == SIMPLEX_SYSTEM_DEV_TYPE))
                            {
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        catch(IOException ioExcpt)
        {
            // Read failures are already logged and returned as false inside ReadBinaryFile. Only
            // an exception from closing the stream there reaches this catch.
            Logger.getLogger(BinaryFileEditor.class.getName()).log(Level.WARNING, null, ioExcpt);
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns a two-slot array with the system image at index 0 and the coil image at index 1. A
     * slot stays null when no image of that type was found. Header offsets come from fw1Size and
     * fw2Size as set by the last validation.
     */
    FileVersionInfo[] GetFileVersionInformation()
    {
        FileVersionInfo [] verInfo = new FileVersionInfo[2];
        
        FileVersionInfo handler1 = new FileVersionInfo();
        FileVersionInfo handler2 = new FileVersionInfo();
        
        // Version bytes are read as unsigned, so 0xC8 becomes 200 rather than -56.
        final int byteMask = 0xFF;    
        
        //Get first binary information
        if(fw1Size != 0)
        {
            handler1.brandModel = fileContent[H_INDEX_BRAND_MODEL];
            handler1.crc = fileContent[H_INDEX_CRC];
            handler1.deviceType = fileContent[H_INDEX_DEV_TYPE];
            handler1.fwSize = fw1Size;
            handler1.fwStartIndex = HEADER_SIZE;
            handler1.hwVersion.major = fileContent[H_INDEX_HW_VER_MAJOR] & byteMask;
            handler1.hwVersion.minor = fileContent[H_INDEX_HW_VER_MINOR] & byteMask;
            handler1.hwVersion.patch = fileContent[H_INDEX_HW_VER_PATCH] & byteMask;
            handler1.swVersion.major = fileContent[H_INDEX_SW_VER_MAJOR] & byteMask;
            handler1.swVersion.minor = fileContent[H_INDEX_SW_VER_MINOR] & byteMask;
            handler1.swVersion.patch = fileContent[H_INDEX_SW_VER_PATCH] & byteMask;
            
            // Copies the image bytes from index 32 up to, but not including, 32 + fw1Size.
            handler1.fwData = Arrays.copyOfRange(fileContent, handler1.fwStartIndex, (fw1Size + handler1.fwStartIndex));
        }
        else
        {
            handler1.fwSize = 0;
        }
        
        //Get second binary information
        if(fw2Size != 0)
        {
            // The second header begins after the first header and the first image. Its data starts
            // one header later, for example at 1032 and 1064 when fw1Size is 1000.
            int fw2Offset = HEADER_SIZE+fw1Size;
            
            handler2.brandModel = fileContent[fw2Offset+H_INDEX_BRAND_MODEL];
            handler2.crc = fileContent[fw2Offset+H_INDEX_CRC];
            handler2.deviceType = fileContent[fw2Offset+H_INDEX_DEV_TYPE];
            handler2.fwSize = fw2Size;
            handler2.fwStartIndex = HEADER_SIZE + fw1Size + HEADER_SIZE;
            handler2.hwVersion.major = fileContent[fw2Offset+H_INDEX_HW_VER_MAJOR] & byteMask;
            handler2.hwVersion.minor = fileContent[fw2Offset+H_INDEX_HW_VER_MINOR] & byteMask;
            handler2.hwVersion.patch = fileContent[fw2Offset+H_INDEX_HW_VER_PATCH] & byteMask;
            handler2.swVersion.major = fileContent[fw2Offset+H_INDEX_SW_VER_MAJOR] & byteMask;
            handler2.swVersion.minor = fileContent[fw2Offset+H_INDEX_SW_VER_MINOR] & byteMask;
            handler2.swVersion.patch = fileContent[fw2Offset+H_INDEX_SW_VER_PATCH] & byteMask;
            
            handler2.fwData = Arrays.copyOfRange(fileContent, handler2.fwStartIndex, (fw2Size + handler2.fwStartIndex));
        }
        else
        {
            handler2.fwSize = 0;
        }
        
        //Figure out the system image
        if(handler1.fwSize != 0 && handler1.deviceType==SIMPLEX_SYSTEM_DEV_TYPE)
        {
            verInfo[0] = handler1;
        }
        else if(handler2.fwSize != 0 && handler2.deviceType==SIMPLEX_SYSTEM_DEV_TYPE)
        {
            verInfo[0] = handler2;
        }
        
        //Figure out the coil image
        if(handler1.fwSize != 0 && handler1.deviceType==SIMPLEX_COIL_DEV_TYPE)
        {
            verInfo[1] = handler1;
        }
        else if(handler2.fwSize != 0 && handler2.deviceType==SIMPLEX_COIL_DEV_TYPE)
        {
            verInfo[1] = handler2;
        }
        
        return verInfo;
    }
    
    /**
     * Clears both sizes, then fills fileContent with the whole file. It returns false when the
     * stream cannot be opened or read, or when a null path raises NullPointerException. An
     * IOException from closing the stream still propagates to the caller.
     */
    private boolean ReadBinaryFile(String filePath) throws IOException
    {
        boolean result = false;
        
        fw1Size = 0;
        fw2Size = 0;
        
        try
        {
            File file = new File(filePath);
            fileContent = new byte[(int)file.length()];
            final int lengthNeeded = (int)file.length(); 
            InputStream input = null;
            
            try
            {
                int totalBytesRead = 0;
                input = new BufferedInputStream(new FileInputStream(file));                
                // A single read may return fewer bytes than requested, so the loop keeps
                // requesting the remainder at the current offset.
                while(totalBytesRead < lengthNeeded)
                {
                    int bytesRemaining = lengthNeeded - totalBytesRead;
                    //input.read() returns -1, 0, or more :
                    int bytesRead = input.read(fileContent, totalBytesRead, bytesRemaining); 
                    if (bytesRead > 0)
                    {
                        totalBytesRead += bytesRead;
                    }
                }
                
                result = true;
            }
            catch(IOException ioExcp)
            {
                Logger.getLogger(BinaryFileEditor.class.getName()).log(Level.WARNING, null, ioExcp);
                result = false;
            }
            finally
            {
                // input is still null if the FileInputStream constructor threw, so close is only
                // attempted on an opened stream.
                if(input != null)
                {
                    input.close(); 
                }
            }
        }
        catch(NullPointerException nullExcpt)
        {
            Logger.getLogger(BinaryFileEditor.class.getName()).log(Level.WARNING, null, nullExcpt);
            result = false;
        }
        
        return result;
    }
    
    /**
     * Accepts the file when its first header has both markers and either the file is exactly one
     * header plus fw1Size bytes, or a second marked header follows and the length matches both
     * images plus two headers. It sets fw1Size and fw2Size as a side effect and zeroes them on
     * rejection.
     */
    private boolean CheckHeaderSTX()
    {
        boolean result = false;
        
        // The file must hold at least one full header before it can be inspected
        if((fileContent.length >= HEADER_SIZE) &&
            (fileContent[H_INDEX_STX_0] == HEADER_STX_0) && (fileContent[H_INDEX_STX_1] == HEADER_STX_1))
        {
            fw1Size = toInt32(fileContent,H_INDEX_FW_SIZE_0,4);
            
            int secondFwOffset = (fw1Size + HEADER_SIZE);

            // For example, a 1032-byte file whose header gives 1000 is a single-image file.
            if(fileContent.length == secondFwOffset)
            {
                result = true;
            }
            else if((secondFwOffset >= HEADER_SIZE) && (fileContent.length - HEADER_SIZE >= secondFwOffset) &&
                (fileContent[H_INDEX_STX_0 + secondFwOffset] == HEADER_STX_0) && 
                (fileContent[H_INDEX_STX_1 + secondFwOffset] == HEADER_STX_1))
            {
                fw2Size = toInt32(fileContent,H_INDEX_FW_SIZE_0 + secondFwOffset,4);
                
                // For example, sizes of 1000 and 1000 require a file length of exactly 2064.
                if(fileContent.length == (fw1Size + fw2Size + 2 * HEADER_SIZE))
                {
                    result = true;
                }
                else
                {
                    fw1Size = 0;
                    fw2Size = 0;
                }
            }
            else
            {
                fw1Size = 0;
            }
        }
        
        return result;
    }
    
    /**
     * Decodes bytes starting at index as a little-endian integer. The callers always pass 4, so E8
     * 03 00 00 becomes 1000.
     */
    private int toInt32(byte[] bytes, int index, int bytesToConvert) 
    {
        int result = 0;
        

        for(int i=0; i < (bytesToConvert % 5); i++)
        {
            // Byte i fills bits 8*i to 8*i+7. Masking with 255 first keeps sign extension out of the
            // upper bits.
            result = (bytes[i + index] & 255) << (8 * i) | result;
        }

        return result;
    }    
}
