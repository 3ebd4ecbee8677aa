/*
 * Stand-in for the DVR (a device) that the app's live view logs in to over TCP. It is not the
 * device: a small server on 127.0.0.1 that answers NetService's packets as the app's own code reads
 * them, with one account, sixteen cameras that all show one short H.264 clip, a tone for audio and
 * a made-up recording range for playback, and a keep-alive every half second. It prints a line for each request a job sends.
 * Playback is paced by the app's flow control: a 0x95 sends nothing until the 0x8D that follows
 * it; a 0x8D above 0 lets it send one 33 ms step of the recording every 5 ms until a 0x8D of 0 or
 * a 0x95 stops it. It acknowledges each request at once (TCP_QUICKACK, Linux), so the app's next
 * small write is not held back waiting for a delayed ACK.
 *
 * Start: java stubs/dvr/DvrStandIn.java [port] [login id] [password] [clip.h264]
 */
package dvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jdk.net.ExtendedSocketOptions;

public class DvrStandIn {

    /** Login answer byte 12: a high nibble of 0x7 is a model the app accepts. */
    public int deviceType = 0x71;
    public int channels = 16;
    public boolean playback = true;
    public boolean audio = true;
    /** Byte 28 of the recording range: 0 ready, 1 another user is playing back, 2 terminated. */
    public int rangeState = 0;
    /** One line for each request. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final String loginId;
    private final String password;
    private final List<byte[]> clip;
    private final ServerSocket server;

    public DvrStandIn(int port, String loginId, String password, byte[] h264) throws IOException {
        this.loginId = loginId;
        this.password = password;
        this.clip = accessUnits(h264);
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread session = new Thread(new Session(socket), "dvr-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
            }
        }, "dvr-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        String id = args.length > 1 ? args[1] : "admin";
        String pass = args.length > 2 ? args[2] : "1234";
        String clip = args.length > 3 ? args[3] : "stubs/dvr/clip.h264";
        new DvrStandIn(port, id, pass, Files.readAllBytes(Paths.get(clip)));
        System.out.println("DVR stand-in on 127.0.0.1:" + port + ", login " + id + " / " + pass);
        new CountDownLatch(1).await();
    }

    private void log(String line) {
        log.add(line);
        System.out.println("DVR: " + line);
    }

    /** Splits an Annex-B stream into access units, start codes kept. */
    static List<byte[]> accessUnits(byte[] s) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                starts.add(i > 0 && s[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        List<byte[]> units = new ArrayList<>();
        int unitStart = 0;
        boolean hasSlice = false;
        for (int k = 0; k < starts.size(); k++) {
            int at = starts.get(k);
            int nal = s[at + 2] == 1 ? at + 3 : at + 4;
            int type = s[nal] & 0x1F;
            boolean slice = type >= 1 && type <= 5;
            boolean opens = (type >= 6 && type <= 9) || (type >= 14 && type <= 18)
                    || (slice && (s[nal + 1] & 0x80) != 0);
            if (hasSlice && opens) {
                units.add(Arrays.copyOfRange(s, unitStart, at));
                unitStart = at;
                hasSlice = false;
            }
            hasSlice |= slice;
        }
        units.add(Arrays.copyOfRange(s, unitStart, s.length));
        return units;
    }

    static byte[] packet(int id, int length) {
        byte[] p = new byte[length];
        int l = length - 4;
        p[0] = (byte) (l >> 24);
        p[1] = (byte) (l >> 16);
        p[2] = (byte) (l >> 8);
        p[3] = (byte) l;
        p[5] = (byte) 0xA1;
        p[6] = (byte) id;
        p[9] = (byte) length;
        p[10] = (byte) (length >> 8);
        p[11] = (byte) (length >> 16);
        return p;
    }

    static void putInt(byte[] p, int at, int value) {
        for (int i = 0; i < 4; i++) {
            p[at + i] = (byte) (value >> (8 * i));
        }
    }

    static int getInt(byte[] p, int at, int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= (p[at + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    static int dateOf(Date d) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(d));
    }

    static int timeOf(Date d) {
        return Integer.parseInt(new SimpleDateFormat("HHmmss").format(d));
    }

    interface Tick {
        void run(int n) throws IOException;
    }

    private class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile int sequence;
        volatile boolean infoDone;
        volatile boolean flowing;
        Thread live;
        Thread sound;
        Thread replay;
        Date first;
        Date last;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            Thread alive = every(500, n -> send(new byte[] { 0, 0, 0, 2, 0, 1 }));
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[12];
                while (true) {
                    s.setOption(ExtendedSocketOptions.TCP_QUICKACK, true); // see the header
                    in.readFully(head);
                    byte[] p = Arrays.copyOf(head, Math.max(12, getInt(head, 9, 3)));
                    in.readFully(p, 12, p.length - 12);
                    handle(p);
                }
            } catch (IOException | UncheckedIOException closed) {
            } finally {
                stop(alive);
                live = stop(live);
                sound = stop(sound);
                replay = stop(replay);
            }
        }

        void send(byte[] p) throws IOException {
            synchronized (out) {
                out.write(p);
                out.flush();
            }
        }

        Thread stop(Thread t) {
            if (t != null) {
                t.interrupt();
            }
            return null;
        }

        Thread every(long ms, Tick tick) {
            Thread t = new Thread(() -> {
                try {
                    for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
                        tick.run(n);
                        Thread.sleep(ms);
                    }
                } catch (InterruptedException | IOException stopped) {
                }
            }, "dvr-stream");
            t.setDaemon(true);
            t.start();
            return t;
        }

        byte[] frame(int kind, int channel, byte[] payload, Date when, boolean recorded, int stamp) {
            byte[] p = packet(0x29, 40 + payload.length);
            p[12] = (byte) kind;
            p[14] = (byte) channel;
            putInt(p, 16, payload.length);
            putInt(p, 24, timeOf(when));
            putInt(p, 28, dateOf(when));
            putInt(p, 32, stamp);
            p[36] = (byte) (recorded ? 1 : 0);
            p[37] = (byte) sequence;
            System.arraycopy(payload, 0, p, 40, payload.length);
            return p;
        }

        /** 24 header bytes, then 512 signed 8-bit samples of a 500 Hz tone at 8 kHz. */
        byte[] tone() {
            byte[] b = new byte[24 + 512];
            for (int i = 0; i < 512; i++) {
                b[24 + i] = (byte) (60 * Math.sin(2 * Math.PI * 500 * i / 8000.0));
            }
            return b;
        }

        void handle(byte[] p) throws IOException {
            int id = p[6] & 0xFF;
            switch (id) {
            case 0x01: {
                String user = new String(p, 15, p[13]);
                String pass = new String(p, 15 + p[13], p[14]);
                if (user.equals(loginId) && pass.equals(password)) {
                    log("login " + user + " accepted");
                    byte[] a = packet(0x1D, 100);
                    a[12] = (byte) deviceType;
                    a[14] = (byte) channels;
                    a[15] = (byte) (playback ? 1 : 0);
                    putInt(a, 44, 0x40 | (audio ? 0x200000 : 0));
                    send(a);
                } else {
                    log("login " + user + " refused");
                    byte[] e = packet(0x11, 12);
                    e[5] = 0x11;
                    e[7] = 1;
                    send(e);
                }
                break;
            }
            case 0x73: {
                byte[] names = packet(0x2F, 12 + 16 * 16 + 16);
                for (int x = 0; x < 16; x++) {
                    byte[] name = String.format("CAM-%02d", x + 1).getBytes();
                    System.arraycopy(name, 0, names, 12 + 16 * x, name.length);
                }
                send(names);
                byte[] ids = packet(0x74, 12 + 16);
                for (int x = 0; x < 16; x++) {
                    ids[12 + x] = (byte) (audio ? x : -1);
                }
                send(ids);
                break;
            }
            case 0x04: {
                int channel = getInt(p, 12, 2);
                byte[] text = (channel == 0 ? "PTZ" : "NONE").getBytes();
                byte[] t = packet(0x07, 14 + text.length);
                t[12] = (byte) channel;
                t[13] = (byte) text.length;
                System.arraycopy(text, 0, t, 14, text.length);
                send(t);
                infoDone |= channel >= channels;
                break;
            }
            case 0x22:
                if (infoDone) {
                    byte[] st = packet(0x02, 28);
                    st[21] = 0x3F;
                    putInt(st, 24, (1 << channels) - 1);
                    send(st);
                }
                break;
            case 0x1C: {
                byte[] sig = packet(0x23, 32);
                putInt(sig, 26, 0xFFFF);
                send(sig);
                break;
            }
            case 0x2A:
                log("keep-alive");
                break;
            case 0x06:
                log("live stop");
                live = stop(live);
                break;
            case 0x87:
            case 0x03: {
                sequence = p[8];
                int mask = getInt(p, 12, 2);
                log(String.format("stream mask 0x%04x mode %d", mask, p[14]));
                stop(live);
                live = every(250, n -> {
                    Date now = new Date();
                    for (int ch = 0; ch < channels; ch++) {
                        if ((mask & (1 << ch)) != 0) {
                            send(frame(0x41, ch, clip.get(n % clip.size()), now, false, n * 250));
                        }
                    }
                });
                break;
            }
            case 0x08:
                if (p[13] == 26) {
                    log("preset channel " + p[12] + " go to " + (p[15] & 0xFF));
                } else {
                    log("PTZ channel " + p[12] + " command " + p[13] + " speed " + p[14]);
                }
                break;
            case 0x3D: {
                int audioId = p[12];
                log("audio start id " + audioId);
                stop(sound);
                sound = every(64, n -> send(frame(0xD0, audioId, tone(), new Date(), false, n * 64)));
                break;
            }
            case 0x3E:
                log("audio stop");
                sound = stop(sound);
                break;
            case 0x96: {
                log("recording range");
                last = new Date(System.currentTimeMillis() / 1000 * 1000);
                first = new Date(last.getTime() - 24 * 3600 * 1000L);
                byte[] r = packet(0x97, 32);
                putInt(r, 12, dateOf(first));
                putInt(r, 16, timeOf(first));
                putInt(r, 20, dateOf(last));
                putInt(r, 24, timeOf(last));
                r[28] = (byte) rangeState;
                send(r);
                break;
            }
            case 0x8D:
                flowing = getInt(p, 12, 4) > 0;
                break;
            case 0x95: {
                sequence = p[8];
                replay = stop(replay);
                flowing = false;
                int mask = getInt(p, 18, 2);
                if (p[12] == 0) { // the stop form: mask 0xFFFF and nothing else
                    log("playback stop");
                    break;
                }
                int mode = getInt(p, 14, 2);
                int param = p[16] & 0xFF;
                int one = p[17] - 1;
                int date = getInt(p, 20, 4);
                int time = getInt(p, 24, 4);
                log(String.format("playback %08d %06d mode %d step %d mask 0x%04x", date, time, mode, param, mask));
                int speed = (param >= 130 && param <= 133) ? 1 << (param - 129) : 1;
                int step = 33 * speed * ((mode == 256 || mode == 512) ? -1 : 1);
                long[] at = { 0 };
                try {
                    at[0] = new SimpleDateFormat("yyyyMMddHHmmss").parse(String.format("%08d%06d", date, time)).getTime();
                } catch (java.text.ParseException e) {
                    break;
                }
                // While the app's flow control lets it: one 33 ms step of the recording at a time,
                // with a picture for each channel every sixth step and a timecode each step.
                int[] n = { 0 };
                replay = every(5, tick -> {
                    Date when = new Date(at[0]);
                    if (!flowing || last == null || when.after(last) || when.before(first)) {
                        return;
                    }
                    if (n[0] % 6 == 0) {
                        for (int ch = 0; ch < channels; ch++) {
                            if ((mask & (1 << ch)) != 0) {
                                send(frame(0x41, ch, clip.get(n[0] / 6 % clip.size()), when, true, n[0] * 33));
                            }
                        }
                    }
                    if (one >= 0 && n[0] % 2 == 0) {
                        send(frame(0x50, one, tone(), when, true, n[0] * 33));
                    }
                    byte[] timecode = new byte[4];
                    putInt(timecode, 0, (int) (at[0] / 1000));
                    send(frame(0x41, 0, timecode, when, true, n[0] * 33));
                    at[0] += step;
                    n[0]++;
                });
                break;
            }
            default:
                break;
            }
        }
    }
}
