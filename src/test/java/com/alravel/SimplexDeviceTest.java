package com.alravel;

import static com.ui.StandInPort.await;
import static com.ui.StandInPort.imageBytes;
import static com.ui.StandInPort.simplexImage;
import static com.ui.StandInPort.scan;
import static com.ui.StandInPort.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
 * Simplex scans and updates against the stand-in device (system HW 1.0, SW 1.2, bootloader 2.1;
 * coil HW 1.0, SW 3.0, bootloader 1.4), driven through UIControlInterface in UIController's
 * order.
 */
class SimplexDeviceTest {

    static StandInPort standIn;
    @TempDir
    File dir;

    final byte[] system = simplexImage(0x0A, 1, 1, 3, imageBytes(1100));
    /**
     * Coil image: device type 0x0F, HW major 1, SW 3.1, 600 data bytes.
     */
    final byte[] coil = simplexImage(0x0F, 1, 3, 1, imageBytes(600));

    @BeforeAll
    static void startStandIn() throws Exception {
        // The constructor returns only after the script prints the port name, so the port exists
        // before any test scans.
        standIn = new StandInPort("simplex");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void binaryFileRules() throws Exception {
        BinaryFileEditor editor = new BinaryFileEditor();
        assertTrue(editor.IsBinaryFileValid(write(dir, "sys.bin", system).getPath()));

        // Coil first and system second is accepted, and the editor still reports the system image
        // at index 0, with fwData holding exactly the bytes after each 32-byte header.
        assertTrue(editor.IsBinaryFileValid(write(dir, "coil-first.bin", coil, system).getPath()));
        FileVersionInfo[] info = editor.GetFileVersionInformation();
        assertEquals(0x0A, info[0].deviceType);
        assertEquals(3, info[0].swVersion.minor);
        assertArrayEquals(imageBytes(1100), info[0].fwData);
        assertEquals(0x0F, info[1].deviceType);
        assertEquals(3, info[1].swVersion.major);
        assertArrayEquals(imageBytes(600), info[1].fwData);
        // The opposite order gives the same image at index 0.
        assertTrue(editor.IsBinaryFileValid(write(dir, "sys-first.bin", system, coil).getPath()));
        assertEquals(0x0A, editor.GetFileVersionInformation()[0].deviceType);

        // Bytes left over after the last image make the file invalid, even when they are all
        // zeros.
        assertFalse(editor.IsBinaryFileValid(write(dir, "long.bin", system, new byte[40]).getPath()));
        // Cloning keeps the shared field intact, so only header byte 1 differs from the valid
        // image.
        byte[] badStart = system.clone();
        badStart[1] = 0x1E;
        assertFalse(editor.IsBinaryFileValid(write(dir, "start.bin", badStart).getPath()));
        // A coil image on its own is refused: the file has to hold a system image.
        assertFalse(editor.IsBinaryFileValid(write(dir, "coil.bin", coil).getPath()));
        byte[] otherBrand = system.clone();
        otherBrand[2] = 0x0E;
        assertFalse(editor.IsBinaryFileValid(write(dir, "brand.bin", otherBrand).getPath()));
    }

    @Test
    void scanFindsDeviceAndUpdatesSystemAndCoil() throws Exception {
        UIControlInterface device = scan(new SimplexDevice(), write(dir, "both.bin", coil, system));
        assertTrue(device.IsDeviceDetected());
        assertEquals("Simplex Pro SysV1.2_CoilV3.0", device.GetDeviceDefinition());

        device.StartDeviceUpdate();
        // Waiting for success or error lets an error end the wait early, so the next assertion
        // reports it instead of a 30-second timeout.
        await(() -> device.IsDeviceUpdateCompleted() || device.IsUpdateErrorWarningExist(), 30);
        assertTrue(device.IsDeviceUpdateCompleted());

        // UIController scans again after a successful update: that scan must not read as
        // complete before it has run.
        device.StartDeviceScan();
        // Checked with no pause, so the flag has to be false as soon as StartDeviceScan returns.
        assertFalse(device.IsDeviceScanCopleted());
        await(device::IsDeviceScanCopleted, 20);
        assertTrue(device.IsDeviceDetected());
    }

    /**
     * unshare -m gives the child its own mount namespace, so the tmpfs mounts do not reach the
     * host. The "sh" argument becomes $0, so "$@" is just the java command that exec runs after
     * both mounts.
     */
    @Test
    void scanWithNoSerialPortEndsAtItsTimeout() throws Exception {
        // main below scans in a child JVM whose mount namespace hides /dev and the kernel's tty
        // list, so that jSerialComm finds no port at all.
        Process child = new ProcessBuilder("unshare", "-m", "sh", "-c",
                "mount -t tmpfs none /sys/class/tty && mount -t tmpfs none /dev && exec \"$@\"", "sh",
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                SimplexDeviceTest.class.getName(), write(dir, "sys.bin", system).getPath()).inheritIO().start();
        // Exit status 0 comes only from main's System.exit(0), that is, when scan returned within
        // its 20-second await.
        assertEquals(0, child.waitFor());
    }

    /** The child of scanWithNoSerialPortEndsAtItsTimeout: exits 1 if the scan does not end. */
    public static void main(String[] args) throws Exception {
        try {
            // scan throws AssertionError both when its await times out and when IsFirmwareValid is
            // false, so either one exits 1. Any other exception is uncaught, which also ends the
            // JVM with a nonzero status.
            scan(new SimplexDevice(), new File(args[0]));
        } catch (AssertionError timedOut) {
            System.exit(1);
        }
        // System.exit ends the JVM even if threads the device started are still running.
        System.exit(0);
    }

    @Test
    void wrongImageCrcIsAFlashError() throws Exception {
        byte[] badCrc = system.clone();
        badCrc[10] ^= 1;
        UIControlInterface device = scan(new SimplexDevice(), write(dir, "crc.bin", badCrc));
        assertTrue(device.IsDeviceDetected());

        device.StartDeviceUpdate();
        await(device::IsUpdateErrorWarningExist, 30);
        assertEquals("Error : Flash error! Please retry.", device.GetUpdateErrorWarningMessage());
        assertFalse(device.IsDeviceUpdateCompleted());
    }

    @Test
    void otherHardwareVersionIsNotDetected() throws Exception {
        UIControlInterface device = scan(new SimplexDevice(), write(dir, "hw.bin", simplexImage(0x0A, 2, 1, 3, imageBytes(600))));
        assertFalse(device.IsDeviceDetected());
    }

    @Test
    void bootloaderVersionsAfterDetection() throws Exception {
        UIControlInterface device = scan(new SimplexDevice(), write(dir, "sys.bin", system));
        device.StartGetBootloaderVersion();
        assertEquals("Simplex Pro SysBlV2.1_CoilBlV1.4", device.GetBootloaderInfo());
    }
}
