/*
 * Stand-in for the OBD-II adapter: an ELM327 (v1.5) on Bluetooth SPP, with the car it is plugged
 * into. A device can't be had here, so this plays both on a pair of streams: it reads the
 * commands the app writes (each ending in '\r') and answers each one the way an ELM327 does,
 * ending with the '>' prompt. The values come from the simulated car's state in the public fields
 * below. Joining the streams to a Bluetooth socket (Robolectric's ShadowBluetoothSocket) is the
 * host's part.
 *
 * The car answers:
 * - mode 01 PIDs 05 (coolant), 0C (rpm), 0D (speed), 2F (fuel level), 42 (control module
 *   voltage); mode 09 PID 02 (VIN, in several frames); mode 22 DIDs 70 22 (odometer) and 70 2A
 *   (trip computer: fuel economy and range). Any other request, such as PID A6 (odometer), which
 *   this car is older than, gets "NO DATA".
 * - on the bus, a body frame (id 3B0, or 18 FF 10 B0 on 29-bit CAN: door, then driver's seat
 *   belt) and a climate frame (id 330, or 18 FF 10 30: A/C), which AT MA and AT MT hh show.
 * The CAN ids are 29-bit under protocols 7, 9 and A, 11-bit under 6, 8, B and C, and follow the
 * car (can29Bit) under automatic search.
 */
package standin.elm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Elm327Simulator {

    private static final String ID = "ELM327 v1.5";

    // The simulated car.
    public volatile int rpm = 1500;
    /** km/h */
    public volatile int speed = 60;
    /** °C */
    public volatile int coolant = 90;
    public volatile double batteryVolts = 12.6;
    /** Percent of the tank. */
    public volatile int fuelLevel = 40;
    /** km */
    public volatile int odometer = 45231;
    /** km/l */
    public volatile double fuelEconomy = 15.5;
    /** km */
    public volatile int range = 420;
    public volatile boolean doorOpen = false;
    public volatile boolean seatBeltFastened = true;
    public volatile boolean acOn = true;
    public volatile String vin = "MA3SIM17VIN000001";
    /** The car's CAN ids, found by automatic protocol search: 29-bit when true, else 11-bit. */
    public volatile boolean can29Bit = false;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private volatile boolean running;
    private Thread thread;

    // The adapter's settings.
    private boolean echo;
    private boolean linefeeds;
    private boolean headers;
    private char protocol;
    private String header;

    public Elm327Simulator(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    public void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "Elm327Simulator");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void serve() {
        defaults();
        protocol = '0';
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while (running && (c = fromApp.read()) != -1) {
                if (c == '\r') {
                    answer(line.toString());
                    line.setLength(0);
                } else if (c != '\n') {
                    line.append((char) c);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link was closed or the simulator stopped.
        }
    }

    /**
     * The settings after AT D; AT Z and AT WS also set automatic protocol search.
     */
    private void defaults() {
        echo = true;
        linefeeds = false;
        headers = false;
        header = null;
    }

    private void answer(String raw) throws IOException, InterruptedException {
        String eol = linefeeds ? "\r\n" : "\r";
        if (echo) {
            send(raw + eol);
        }
        String cmd = raw.replace(" ", "").toUpperCase(Locale.US);
        List<String> lines = new ArrayList<>();
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.equals("MA")) {
                monitor(null);
                return;
            } else if (at.startsWith("MT") && at.length() == 4) {
                monitor(at.substring(2));
                return;
            }
            lines.add(setting(at));
        } else {
            lines.addAll(request(cmd));
        }
        eol = linefeeds ? "\r\n" : "\r";
        StringBuilder out = new StringBuilder();
        for (String l : lines) {
            out.append(l).append(eol);
        }
        send(out.append(eol).append('>').toString());
    }

    private String setting(String at) {
        if (at.equals("Z") || at.equals("WS")) {
            defaults();
            protocol = '0';
            return ID;
        } else if (at.equals("I")) {
            return ID;
        } else if (at.equals("D")) {
            defaults();
        } else if (at.equals("E0") || at.equals("E1")) {
            echo = at.endsWith("1");
        } else if (at.equals("L0") || at.equals("L1")) {
            linefeeds = at.endsWith("1");
        } else if (at.equals("H0") || at.equals("H1")) {
            headers = at.endsWith("1");
        } else if ((at.startsWith("SP") || at.startsWith("TP")) && at.length() > 2) {
            protocol = at.charAt(at.length() - 1);
        } else if (at.startsWith("SH") && at.length() > 2) {
            header = at.substring(2);
        } else if (at.equals("RV")) {
            return String.format(Locale.US, "%.1fV", batteryVolts);
        }
        // AT AL, AT ST xx and the rest are taken as they come.
        return "OK";
    }

    private List<String> request(String cmd) {
        List<String> lines = new ArrayList<>();
        if (!cmd.matches("([0-9A-F]{2})+")) {
            lines.add("?");
            return lines;
        }
        byte[] payload = data(cmd);
        if (payload == null) {
            lines.add("NO DATA");
            return lines;
        }
        String id = responder();
        if (payload.length <= 7) {
            lines.add((headers ? id + " " + hex(payload.length) + " " : "") + hex(payload, 0, payload.length));
            return lines;
        }
        // ISO 15765 first frame and consecutive frames.
        if (!headers) {
            lines.add(String.format("%03X", payload.length));
        }
        for (int from = 0, n = 0; from < payload.length; n++) {
            int to = Math.min(payload.length, from + (n == 0 ? 6 : 7));
            String pci = n == 0 ? String.format("1%01X %02X", payload.length >> 8, payload.length & 0xFF)
                    : String.format("2%01X", n & 0xF);
            lines.add((headers ? id + " " + pci : String.format("%01X:", n & 0xF)) + " " + hex(payload, from, to));
            from = to;
        }
        return lines;
    }

    /**
     * The car's answer to a request, from its mode byte to its last data byte, or null when the
     * car doesn't support the request.
     */
    private byte[] data(String cmd) {
        if (cmd.length() == 4 && cmd.startsWith("01")) {
            int pid = Integer.parseInt(cmd.substring(2), 16);
            switch (pid) {
                case 0x05:
                    return bytes(0x41, pid, coolant + 40);
                case 0x0C:
                    return bytes(0x41, pid, (rpm * 4) >> 8, rpm * 4);
                case 0x0D:
                    return bytes(0x41, pid, speed);
                case 0x2F:
                    return bytes(0x41, pid, (int) Math.round(fuelLevel * 255 / 100.0));
                case 0x42:
                    int millivolts = (int) Math.round(batteryVolts * 1000);
                    return bytes(0x41, pid, millivolts >> 8, millivolts);
                default:
                    return null;
            }
        } else if (cmd.equals("0902")) {
            byte[] text = vin.getBytes(StandardCharsets.US_ASCII);
            byte[] payload = new byte[3 + text.length];
            payload[0] = 0x49;
            payload[1] = 0x02;
            payload[2] = 0x01;
            System.arraycopy(text, 0, payload, 3, text.length);
            return payload;
        } else if (cmd.equals("227022")) {
            return bytes(0x62, 0x70, 0x22, odometer >> 16, odometer >> 8, odometer);
        } else if (cmd.equals("22702A")) {
            int economy = (int) Math.round(fuelEconomy * 10);
            return bytes(0x62, 0x70, 0x2A, economy >> 8, economy, range >> 8, range);
        }
        return null;
    }

    /**
     * The id of the engine ECU's answer: it answers a request sent to it (header 7E0, or DA 10 F1
     * on 29-bit CAN) or to all ECUs.
     */
    private String responder() {
        if (is29Bit()) {
            if (header != null && header.length() == 6 && header.startsWith("DA")) {
                return "18 DA " + header.substring(4) + " " + header.substring(2, 4);
            }
            return "18 DA F1 10";
        }
        if (header != null && header.matches("7E[0-7]")) {
            return String.format("%03X", Integer.parseInt(header, 16) + 8);
        }
        return "7E8";
    }

    private boolean is29Bit() {
        if ("79A".indexOf(protocol) >= 0) {
            return true;
        } else if ("68BC".indexOf(protocol) >= 0) {
            return false;
        }
        return can29Bit;
    }

    /**
     * Shows the frames on the bus, or only those whose sender (the last byte of the id) is the
     * given one, until the app sends something; that line is taken as the interruption and
     * dropped, and the answer ends with STOPPED.
     */
    private void monitor(String sender) throws IOException, InterruptedException {
        String eol = linefeeds ? "\r\n" : "\r";
        while (running && fromApp.available() == 0) {
            boolean ids29 = is29Bit();
            String[][] bus = {
                    {ids29 ? "18 FF 10 B0" : "3B0", hex(bytes(doorOpen ? 1 : 0, seatBeltFastened ? 1 : 0, 0, 0, 0, 0, 0, 0), 0, 8)},
                    {ids29 ? "18 FF 10 30" : "330", hex(bytes(acOn ? 1 : 0, 0, 0, 0, 0, 0, 0, 0), 0, 8)}};
            for (String[] frame : bus) {
                if (sender == null || frame[0].endsWith(sender)) {
                    send((headers ? frame[0] + " " : "") + frame[1] + eol);
                }
            }
            Thread.sleep(50);
        }
        if (!running) {
            return;
        }
        int c;
        while ((c = fromApp.read()) != -1 && c != '\r') {
            // the interrupting line is dropped
        }
        send("STOPPED" + eol + eol + ">");
    }

    private void send(String text) throws IOException {
        toApp.write(text.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static String hex(int value) {
        return String.format("%02X", value & 0xFF);
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append(i > from ? " " : "").append(hex(b[i]));
        }
        return s.toString();
    }
}
