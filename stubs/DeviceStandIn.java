/*
 * STAND-IN, NOT A DEVICE: plays a serial-port device for the update tool on the device side of a
 * pseudo-terminal pair (stubs/standin.sh joins it to /dev/ttyUSB<n> with socat). It serves either
 * a Simplex detector (system board 0x0A, coil board 0x0F, link protocol of com.alravel.SerialCom)
 * or a Torvator main board (board id 0x01, protocol of com.torvator.TorvatorDevice). Every reply is
 * computed from what it received and from its identity, which the options set.
 *
 * Run: java stubs/DeviceStandIn.java simplex|torvator DEVICE_SIDE PORT_NAME [key=value ...]
 *   simplex keys:  sys.sw sys.hw sys.bl coil.sw coil.hw coil.bl   (major.minor.patch)
 *   torvator keys: sw hw bl (major.minor), rev (board revision)
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A reader thread moves each byte received into the shared rx queue. Meanwhile main fills identity
 * from its defaults and any key=value options, prints the port name and hands control to the
 * Simplex or Torvator loop. That loop takes bytes through next and answers through write. Erased
 * and written images are kept only in in-memory buffers, so nothing written survives the process.
 * When the port reaches end of stream or fails, the reader thread ends the whole process with exit
 * status 1.
 */
public class DeviceStandIn
{
    static final int STX = 0x02, ETX = 0x03, DLE = 0x10, NAK = 0x15;
    static final int SIMPLEX_ACK = 0x4C, SIMPLEX_NAK = 0x4D, BRAND_MODEL = 0x0D;
    static final int BOARD_ID = 0x01, ACK = 0x91, APP_ACK = 0x94, APP_NACK = 0x95;

    static final LinkedBlockingDeque<Integer> rx = new LinkedBlockingDeque<>();
    static OutputStream out;
    static Map<String, int[]> identity = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        identity.put("sys.sw", new int[]{1, 2, 0});
        identity.put("sys.hw", new int[]{1, 0, 0});
        identity.put("sys.bl", new int[]{2, 1, 0});
        identity.put("coil.sw", new int[]{3, 0, 0});
        identity.put("coil.hw", new int[]{1, 0, 0});
        identity.put("coil.bl", new int[]{1, 4, 0});
        identity.put("sw", new int[]{1, 5, 0});
        identity.put("hw", new int[]{1, 3, 0});
        identity.put("bl", new int[]{2, 1, 0});
        identity.put("rev", new int[]{1, 0, 0});
        for (int i = 3; i < args.length; i++)
        {
            String[] kv = args[i].split("=", 2);
            String[] parts = kv[1].split("\\.");
            int[] version = new int[3];
            for (int j = 0; j < parts.length && j < 3; j++)
                version[j] = Integer.parseInt(parts[j]);
            identity.put(kv[0], version);
        }

        InputStream in = new FileInputStream(args[1]);
        out = new FileOutputStream(args[1]);
        Thread reader = new Thread(() -> {
            try
            {
                int b;
                while ((b = in.read()) >= 0)
                    rx.put(b);
            }
            catch (IOException | InterruptedException ex)
            {
                log("port closed, stopping (" + ex.getMessage() + ")");
            }
            System.exit(1);
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println(args[2]);
        System.out.flush();
        if (args[0].equals("simplex"))
            new Simplex().run();
        else
            new Torvator().run();
    }

    /** The next byte received, or -1 when none comes within timeoutMs. */
    static int next(long timeoutMs) throws InterruptedException
    {
        Integer b = rx.poll(timeoutMs, TimeUnit.MILLISECONDS);
        return b == null ? -1 : b;
    }

    static void write(int... bytes) throws IOException
    {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        write(data);
    }

    /** One write call, so that the host finds the whole reply buffered at once. */
    static void write(byte[] data) throws IOException
    {
        out.write(data);
        out.flush();
    }

    static void log(String msg)
    {
        System.err.println("stand-in: " + msg);
    }

    /** 0xFF XOR every byte given: the check byte that both devices use. */
    static int xor(byte[] data, int from, int to)
    {
        int crc = 0xFF;
        for (int i = from; i < to; i++)
            crc ^= data[i] & 0xFF;
        return crc;
    }

    /** Simplex detector: frames of [device type, command, data...] over the STX/DLE link. */
    static class Simplex
    {
        final Map<Integer, String> boards = Map.of(0x0A, "sys", 0x0F, "coil");
        final Map<Integer, ByteArrayOutputStream> images = new HashMap<>();
        final Map<Integer, Integer> imageSizes = new HashMap<>();

        void run() throws Exception
        {
            while (true)
            {
                int b = next(Long.MAX_VALUE);
                if (b == 0xAA)
                    write(STX);
                else if (b == STX)
                {
                    byte[] payload = receiveFrame();
                    if (payload != null && payload.length >= 2)
                        handle(payload);
                }
            }
        }

        /** Answers STX with DLE, reads to DLE ETX and the BCC, then acknowledges with DLE or NAK. */
        byte[] receiveFrame() throws Exception
        {
            write(DLE);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            int bcc = 0xFF;
            boolean dle = false;
            while (true)
            {
                int b = next(500);
                if (b < 0)
                    return null;
                if (payload.size() > 600)
                {
                    write(NAK);
                    return null;
                }
                bcc ^= b;
                if (dle && b == ETX)
                    break;
                if (dle && b != DLE)
                {
                    write(NAK);
                    return null;
                }
                dle = !dle && b == DLE;
                if (!dle)
                    payload.write(b);
            }
            int received = next(500);
            if (received != bcc)
            {
                log("frame BCC mismatch");
                write(NAK);
                return null;
            }
            write(DLE);
            return payload.toByteArray();
        }

        /**
         * Sends STX, waits for DLE, sends the stuffed frame, then waits for DLE (done) or NAK (send
         * again). Any other byte, or none, means the host has moved on: the byte is kept for the
         * idle loop and the reply is dropped.
         */
        void sendFrame(int... payload) throws Exception
        {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int b : payload)
            {
                frame.write(b);
                if (b == DLE)
                    frame.write(DLE);
            }
            frame.write(DLE);
            frame.write(ETX);
            byte[] wire = frame.toByteArray();
            frame.write(xor(wire, 0, wire.length));
            for (int attempt = 0; attempt < 3; attempt++)
            {
                write(STX);
                if (answer() != DLE)
                    break;
                write(frame.toByteArray());
                int answer = answer();
                if (answer == DLE)
                    return;
                if (answer != NAK)
                    break;
            }
            log("reply dropped: the host did not take it");
        }

        /** The host's DLE or NAK; any other byte is kept for the idle loop, and none gives -1. */
        int answer() throws InterruptedException
        {
            int b = next(600);
            if (b >= 0 && b != DLE && b != NAK)
                rx.putFirst(b);
            return b;
        }

        void handle(byte[] p) throws Exception
        {
            int type = p[0] & 0xFF, cmd = p[1] & 0xFF;
            String board = boards.get(type);
            if (board == null)
            {
                log("unknown device type " + type);
                return;
            }
            ByteArrayOutputStream image = images.computeIfAbsent(type, t -> new ByteArrayOutputStream());
            switch (cmd)
            {
                case 0x42:
                    sendFrame(type, cmd, BRAND_MODEL);
                    break;
                case 0x43:
                case 0x44:
                case 0x45:
                    int[] v = identity.get(board + (cmd == 0x43 ? ".sw" : cmd == 0x44 ? ".hw" : ".bl"));
                    sendFrame(type, cmd, v[2], v[1], v[0]);
                    break;
                case 0x47:
                    imageSizes.put(type, littleEndian(p));
                    log(board + " image size " + imageSizes.get(type));
                    sendFrame(type, cmd, SIMPLEX_ACK);
                    break;
                case 0x48:
                    log(board + " pack size " + littleEndian(p));
                    sendFrame(type, cmd, SIMPLEX_ACK);
                    break;
                case 0x4A:
                    image.reset();
                    log(board + " image erased");
                    sendFrame(type, cmd, SIMPLEX_ACK);
                    break;
                case 0x49:
                    if (image.size() + p.length - 2 > imageSizes.getOrDefault(type, 0))
                    {
                        sendFrame(type, cmd, SIMPLEX_NAK);
                        break;
                    }
                    image.write(p, 2, p.length - 2);
                    sendFrame(type, cmd, SIMPLEX_ACK);
                    break;
                case 0x46:
                    byte[] data = image.toByteArray();
                    log(board + " flash CRC over " + data.length + " bytes");
                    sendFrame(type, cmd, xor(data, 0, data.length));
                    break;
                case 0x4B:
                    log(board + " runs the application");
                    break;
                default:
                    log("unknown command " + cmd);
            }
        }

        int littleEndian(byte[] p)
        {
            int value = 0;
            for (int i = 0; i < 4 && i + 2 < p.length; i++)
                value |= (p[i + 2] & 0xFF) << (8 * i);
            return value;
        }
    }

    /** Torvator main board: board id, then [cmd, b1, b2, b3, b4, chk] frames. */
    static class Torvator
    {
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();

        void run() throws Exception
        {
            byte[] frame = new byte[6];
            while (true)
            {
                if (next(Long.MAX_VALUE) != BOARD_ID)
                    continue;
                if (!read(frame, frame.length) || xor(frame, 0, 5) != (frame[5] & 0xFF))
                    continue;
                handle(frame);
            }
        }

        boolean read(byte[] buffer, int count) throws InterruptedException
        {
            for (int i = 0; i < count; i++)
            {
                int b = next(1000);
                if (b < 0)
                    return false;
                buffer[i] = (byte) b;
            }
            return true;
        }

        /** The reply frame with its check byte, after the ACK byte when ack is true. */
        void reply(boolean ack, int... fields) throws IOException
        {
            int start = ack ? 1 : 0;
            byte[] reply = new byte[start + 6];
            if (ack)
                reply[0] = (byte) ACK;
            for (int i = 0; i < 5; i++)
                reply[start + i] = (byte) fields[i];
            reply[start + 5] = (byte) xor(reply, start, start + 5);
            write(reply);
        }

        void handle(byte[] f) throws Exception
        {
            int cmd = f[0] & 0xFF;
            int[] sw = identity.get("sw"), hw = identity.get("hw"), bl = identity.get("bl");
            switch (cmd)
            {
                case 0x81:
                    reply(true, 0xF0, BOARD_ID, identity.get("rev")[0], sw[0], sw[1]);
                    break;
                case 0x11:
                    reply(true, 0xF0, bl[0], bl[1], 0, 0);
                    break;
                case 0x4C:
                    if ((f[3] & 0xFF) != hw[0] || (f[4] & 0xFF) != hw[1])
                    {
                        log("firmware for HW " + f[3] + "." + f[4] + " refused");
                        reply(true, 0x03, 0, 0, 0, 0);
                        break;
                    }
                    kept.reset();
                    log("flash erased");
                    reply(true, 0x61, 0, 0, 0, 0);
                    break;
                case 0xDA:
                    log("pack count " + (((f[1] & 0xFF) << 8) | (f[2] & 0xFF)));
                    reply(true, 0x92, 0, 0, 0, 0);
                    break;
                case 0xA2:
                case 0xA3:
                    int size = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
                    write(ACK);
                    byte[] block = new byte[size + 1];
                    if (!read(block, block.length))
                        break;
                    if (xor(block, 0, size) != (block[size] & 0xFF))
                    {
                        write(APP_NACK);
                        break;
                    }
                    kept.write(block, 0, size);
                    write(APP_ACK);
                    if (cmd == 0xA3)
                    {
                        byte[] data = kept.toByteArray();
                        boolean match = xor(data, 0, data.length) == (f[1] & 0xFF);
                        log("application CRC over " + data.length + " bytes " + (match ? "matches" : "differs"));
                        if (match)
                            reply(false, 0xF1, 0, 0, 0, 0);
                        else
                            reply(false, 0xF2, 0x02, 0, 0, 0);
                    }
                    break;
                default:
                    log("unknown command " + cmd);
            }
        }
    }
}
