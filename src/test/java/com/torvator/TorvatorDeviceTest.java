package com.torvator;

import static com.ui.StandInPort.await;
import static com.ui.StandInPort.imageBytes;
import static com.ui.StandInPort.scan;
import static com.ui.StandInPort.write;
import static com.ui.StandInPort.xor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ui.StandInPort;
import com.ui.UIControlInterface;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Torvator scans and updates against the stand-in main board (SW 1.5, HW 1.3, bootloader 2.1;
 * revision 128, so that its ID reply's check byte is above 0x7F), driven through
 * UIControlInterface in UIController's order.
 */
class TorvatorDeviceTest {

    static StandInPort standIn;
    @TempDir
    File dir;

    /** Two full 512-byte blocks and a 100-byte tail behind the 16-byte header. */
    byte[] payload = imageBytes(2 * 512 + 100);

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandInPort("torvator", "rev=128");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /** SW and HW versions in header bytes 4, 5 and 7, 8; byte 11 the payload check; byte 0 all. */
    File firmware(int hwMajor, int hwMinor, int payloadCheck) throws Exception {
        // A 16-byte header followed by the payload; header bytes not set here stay 0.
        byte[] file = new byte[16 + payload.length];
        // Header bytes 4 and 5 give SW 1.06, which GetFirmwareInfo reads back as "v1.06".
        file[4] = 1;
        file[5] = 6;
        file[7] = (byte) hwMajor;
        file[8] = (byte) hwMinor;
        file[10] = 0x01;
        file[11] = (byte) payloadCheck;
        file[12] = 0x56;
        file[13] = 0x63;
        file[14] = 0x09;
        System.arraycopy(payload, 0, file, 16, payload.length);
        // Each xor starts from 0xFF, so the two seeds cancel and byte 0 is the plain XOR of bytes
        // 1 to 15 and the payload. Byte 11 is filled in first, so byte 0 covers whatever
        // payloadCheck a test passes.
        file[0] = (byte) (xor(file, 1, 16) ^ xor(payload, 0, payload.length));
        return write(dir, "torvator.bin", file);
    }

    File firmware() throws Exception {
        return firmware(1, 3, xor(payload, 0, payload.length));
    }

    UIControlInterface scanWith(File file) throws Exception {
        UIControlInterface device = scan(new TorvatorDevice(), file);
        assertTrue(device.IsDeviceDetected());
        return device;
    }

    String updateError(UIControlInterface device) throws Exception {
        device.StartDeviceUpdate();
        await(device::IsUpdateErrorWarningExist, 30);
        // An update that reports an error must not also be marked completed.
        assertFalse(device.IsDeviceUpdateCompleted());
        return device.GetUpdateErrorWarningMessage();
    }

    @Test
    void readBinFileRules() throws Exception {
        TorvatorDevice device = new TorvatorDevice();
        File file = firmware();
        // ReadBinFile is called on its own, without a scan, so no port is used.
        assertTrue(device.ReadBinFile(file.getPath()));
        assertEquals("The LEGEND Version:v1.06", device.GetFirmwareInfo());
        // A file with no bytes at all is refused.
        assertFalse(device.ReadBinFile(write(dir, "empty.bin").getPath()));

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // Flipping byte 0 alone breaks only the file check; the next line restores it.
        bytes[0] ^= 1;
        assertFalse(device.ReadBinFile(write(dir, "check.bin", bytes).getPath()));
        bytes[0] ^= 1;
        bytes[10] = 0x02;
        // Byte 10 changes from 0x01 to 0x02, and byte 0 is XORed with the same difference so it
        // stays correct: only the board id is wrong.
        bytes[0] ^= 0x01 ^ 0x02;
        assertFalse(device.ReadBinFile(write(dir, "board.bin", bytes).getPath()));
    }

    @Test
    void scanFindsBoardAndUpdates() throws Exception {
        UIControlInterface device = scanWith(firmware());
        assertEquals("The LEGEND Version:v1.05", device.GetDeviceDefinition());

        device.StartDeviceUpdate();
        await(() -> device.IsDeviceUpdateCompleted() || device.IsUpdateErrorWarningExist(), 30);
        assertTrue(device.IsDeviceUpdateCompleted());
    }

    @Test
    void stoppedUpdateReleasesThePortForTheNextScan() throws Exception {
        // 51200 payload bytes, 100 blocks of 512. The field has to be set before firmware() reads
        // it, and JUnit's new instance per test keeps the change out of other tests.
        payload = imageBytes(100 * 512); // long enough to stop the transfer midway
        UIControlInterface device = scanWith(firmware());
        device.StartDeviceUpdate();
        // Waiting for progress makes the stop land during the block transfer rather than before it
        // starts.
        await(() -> device.GetUpdateProgressValue() > 0, 10);
        device.StopDeviceUpdate();
        // Checked right after the stop: progress below 100 means the update did not finish.
        assertTrue(device.GetUpdateProgressValue() < 100);

        // As in UIController, the user closes the error dialog and reselects the file first.
        Thread.sleep(1000);
        device.StartDeviceScan();
        // A scan that completes here shows the port is usable again after the stop.
        await(device::IsDeviceScanCopleted, 20);
    }

    @Test
    void otherHardwareVersionCancelsUpdate() throws Exception {
        UIControlInterface device = scanWith(firmware(2, 0, xor(payload, 0, payload.length)));
        assertEquals("Upgrading process canceled because of HW incompatible", updateError(device));
    }

    @Test
    void wrongApplicationCrcCancelsUpdate() throws Exception {
        UIControlInterface device = scanWith(firmware(1, 3, xor(payload, 0, payload.length) ^ 0x20));
        assertEquals("Upgrading process canceled because of CRC Check.", updateError(device));
    }

    @Test
    void bootloaderVersionOnceTheReplyArrivedThenUpdate() throws Exception {
        TorvatorDevice device = (TorvatorDevice) scanWith(firmware());
        device.StartGetBootloaderVersion();
        // The info is polled until it is non-null, since the reply can arrive after
        // StartGetBootloaderVersion returns.
        await(() -> device.GetBootloaderInfo() != null, 10);
        assertEquals("The LEGEND Bootloader Version:v2.1", device.GetBootloaderInfo());

        device.StartGetBootloaderVersion();
        // A second query, with the update started only once the device's getVerFlag field is true,
        // so an update has to work after a bootloader query.
        await(() -> device.getVerFlag, 10);
        device.StartDeviceUpdate();
        await(() -> device.IsDeviceUpdateCompleted() || device.IsUpdateErrorWarningExist(), 30);
        assertTrue(device.IsDeviceUpdateCompleted());
    }
}
