package com.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts stubs/standin.sh (socat plus the stand-in device) for a test and stops it again; also
 * builds the firmware files that the tests choose.
 */
public class StandInPort implements AutoCloseable {

    private final Process process;

    /** Options as stubs/standin.sh takes them, such as "rev=128". */
    public StandInPort(String kind, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/standin.sh", kind));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The script prints the port name once the stand-in listens on it.
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null)
            throw new IOException("the stand-in did not start");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Polls every 100 ms until the condition holds, failing after the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** In UIController's order: SetFirmwarePath, IsFirmwareValid, GetFirmwareInfo, then the scan. */
    public static UIControlInterface scan(UIControlInterface device, File file) throws InterruptedException {
        device.SetFirmwarePath(file.getPath());
        assertTrue(device.IsFirmwareValid());
        device.GetFirmwareInfo();
        device.StartDeviceScan();
        await(device::IsDeviceScanCopleted, 20);
        return device;
    }

    /** 0xFF XOR every byte: the check byte both device classes use. */
    public static int xor(byte[] data, int from, int to) {
        int crc = 0xFF;
        for (int i = from; i < to; i++)
            crc ^= data[i] & 0xFF;
        return crc;
    }

    /** One Simplex image behind its 32-byte header, as BinaryFileEditor reads it. */
    public static byte[] simplexImage(int devType, int hwMajor, int swMajor, int swMinor, byte[] image) {
        byte[] file = new byte[32 + image.length];
        file[0] = (byte) 0xA7;
        file[1] = 0x1F;
        file[2] = 0x0D;
        file[3] = (byte) devType;
        file[4] = (byte) hwMajor;
        file[7] = (byte) swMajor;
        file[8] = (byte) swMinor;
        file[10] = (byte) xor(image, 0, image.length);
        // Class ID 0x093540, little-endian, and its check byte.
        file[12] = 0x40;
        file[13] = 0x35;
        file[14] = 0x09;
        file[15] = (byte) xor(file, 12, 15);
        for (int i = 0; i < 4; i++)
            file[16 + i] = (byte) (image.length >> (8 * i));
        System.arraycopy(image, 0, file, 32, image.length);
        return file;
    }

    /** An image of the given length holding DLE bytes and a DLE ETX pair among other values. */
    public static byte[] imageBytes(int length) {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++)
            image[i] = (byte) (i * 7);
        image[length / 2] = 0x10;
        image[length / 2 + 1] = 0x03;
        return image;
    }

    public static File write(File dir, String name, byte[]... parts) throws IOException {
        File file = new File(dir, name);
        try (var out = Files.newOutputStream(file.toPath())) {
            for (byte[] part : parts)
                out.write(part);
        }
        return file;
    }
}
