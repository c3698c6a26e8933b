/*
 * Replaces the Bluetooth link with an in-memory adapter. startService builds a SimulatedAdapter
 * and hands its two streams to the base service as in and out, so the worker thread writes
 * requests and reads answers just as it would over a socket. The output stream only buffers
 * characters. The input stream parses a buffered request when it runs out of answer bytes, then
 * serves the generated reply byte by byte. Every reading is derived from the seconds since the
 * adapter was created, so each start begins from the same values.
 */
package com.sollatec.smartobd.io;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Runs the jobs without Bluetooth, against a simulated adapter: each request written to the output
 * stream is answered on the input stream the way an ELM327 answers it, with values taken from a
 * simulated car whose readings change over time.
 */
public class MockObdGatewayService extends AbstractGatewayService {

    private static final String TAG = MockObdGatewayService.class.getSimpleName();

    @Override
    public void startService() {
        Log.d(TAG, "Starting " + getClass().getName() + " service..");
        SimulatedAdapter adapter = new SimulatedAdapter();
        in = adapter.input;
        out = adapter.output;
        isRunning = true;
        // Status 1 is the event ObdGatewayService posts once connected; this start has no failure
        // path.
        postCommEvent(1, "Simulated adapter", null);
    }

    @Override
    protected void closeConnection() {
    }

    /**
     * Used by the worker thread only. A request ends with a carriage return; its answer ends with
     * the '>' prompt.
     */
    private static class SimulatedAdapter {

        private static final String VIN = "SMARTOBDSIM000001";

        private final long startTime = System.currentTimeMillis();
        private final StringBuilder request = new StringBuilder();
        private byte[] answer = new byte[0];
        private int pos;
        /**
         * Set by ATH1 and cleared by ATH0, ATZ and ATWS; it decides whether replies carry the 7E8
         * header and a length byte.
         */
        private boolean headersOn;

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) {
                request.append((char) b);
            }
        };

        final InputStream input = new InputStream() {
            @Override
            public int read() {
                // A new request is parsed only after the previous answer has been read to its last
                // byte, so answers never interleave.
                if (pos >= answer.length) {
                    int end = request.indexOf("\r");
                    if (end < 0) {
                        // With no complete request buffered, the stream reports end of stream
                        // instead of blocking.
                        return -1;
                    }
                    String cmd = request.substring(0, end);
                    request.delete(0, end + 1);
                    // Every answer ends with two carriage returns and the prompt, e.g. speed at 50
                    // s gives "41 0D 1E\r\r>".
                    answer = (answer(cmd) + "\r\r>").getBytes();
                    pos = 0;
                }
                return answer[pos++];
            }
        };

        private String answer(String cmd) {
            // Whitespace is dropped and the text upper-cased, so "at h1" and "ATH1" are the same
            // command.
            String c = cmd.replaceAll("\\s", "").toUpperCase(Locale.US);
            if (c.startsWith("AT")) {
                String at = c.substring(2);
                if (at.equals("Z") || at.equals("WS")) {
                    headersOn = false;
                    return "ELM327 v1.5";
                } else if (at.equals("RV")) {
                    // The voltage cycles from 12.0 to 12.9 V every ten seconds: at 3 s, 12.0 + 3 /
                    // 10.0 gives "12.3V".
                    return String.format(Locale.US, "%.1fV", 12.0 + (seconds() % 10) / 10.0);
                } else if (at.startsWith("H")) {
                    headersOn = at.equals("H1");
                } else if (at.startsWith("MT")) {
                    return monitoredFrame(at.substring(2));
                }
                return "OK";
            }
            // A request must consist of whole hex bytes: "010" (odd length) and "01G0" both get
            // "?".
            if (c.isEmpty() || !c.matches("([0-9A-F]{2})+")) {
                return "?";
            }
            // The first byte is the mode and the rest, possibly empty, is the PID; "01" alone has
            // PID "" and so gets the negative reply.
            int mode = Integer.parseInt(c.substring(0, 2), 16);
            String pid = c.substring(2);
            String data = data(mode, pid);
            if (data == null) {
                return String.format(Locale.US, "7F %02X 12", mode);
            }
            // The mode plus 0x40 and the PID are echoed before the data: 010C at 0 s gives
            // 410C0C80.
            String reply = String.format(Locale.US, "%02X", mode + 0x40) + pid + data;
            if (!headersOn) {
                return spaced(reply);
            }
            // Length is counted in bytes; up to seven fit one frame, e.g. "7E8 04 41 0C 0C 80".
            int length = reply.length() / 2;
            if (length <= 7) {
                return "7E8 " + spaced(hex(length, 1) + reply);
            }
            // Longer answers come as ISO-TP frames: a first frame with the length and six bytes,
            // then consecutive frames of seven bytes each.
            StringBuilder frames = new StringBuilder("7E8 " + spaced("10" + hex(length, 1) + reply.substring(0, 12)));
            // The VIN reply is 20 bytes: a first frame "10 14" with 6 bytes, then frames 21 and 22
            // with 7 each. The sequence digit wraps from 2F back to 20 through n % 16.
            for (int i = 12, n = 1; i < reply.length(); i += 14, n++) {
                frames.append("\r7E8 ").append(spaced(hex(0x20 + n % 16, 1) + reply.substring(i, Math.min(i + 14, reply.length()))));
            }
            return frames.toString();
        }

        /**
         * The data bytes, in hex, for a request, or null when the simulated car does not support
         * it.
         */
        private String data(int mode, String pid) {
            long t = seconds();
            if (mode == 0x01) {
                switch (pid) {
                    case "00":
                        return "BE1FB810";
                    case "05": // coolant, 40 to 90 degrees C, plus the offset of 40
                        // At 0 s this is 40 + 40 = 80 (0x50); from 50 s on it stays at 90 + 40 =
                        // 130 (0x82).
                        return hex(Math.min(40 + t, 90) + 40, 1);
                    case "0C": // rpm, in quarter revolutions
                        // This gives 800 to 3150 rpm, rising 50 a second, times four: at 10 s,
                        // (800 + 500) * 4 = 5200, "1450".
                        return hex((800 + (t * 50) % 2400) * 4, 2);
                    case "0D": // speed, km/h
                        return hex((t * 3) % 120, 1);
                    case "2F": // fuel level, percent of 255
                        return hex(Math.max(200 - t / 60, 0), 1);
                    case "42": // module voltage, mV
                        return hex(12000 + (t % 10) * 100, 2);
                    default:
                        return null;
                }
            } else if (mode == 0x09 && pid.equals("02")) {
                // After a leading 01 byte, each VIN character becomes one ASCII byte.
                StringBuilder vin = new StringBuilder("01");
                for (char ch : VIN.toCharArray()) {
                    vin.append(hex(ch, 1));
                }
                return vin.toString();
            } else if (mode == 0x22) {
                // manufacturer data: a distance that grows with time, then a second value
                return hex(120000 + t, 3) + hex(t % 256, 1);
            }
            return null;
        }

        /**
         * One CAN frame of the id being monitored: switches (00 off, 01 on) that flip every ten
         * seconds.
         */
        private String monitoredFrame(String id) {
            long t = seconds();
            StringBuilder frame = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // Byte i is (t / 10 + i) % 2, so neighbours alternate: at 0 s "00 01 00 01 00 01
                // 00 01", inverted from 10 s on.
                frame.append(hex((t / 10 + i) % 2, 1));
            }
            return (headersOn ? "0" + id + " " : "") + spaced(frame.toString());
        }

        private static String spaced(String hex) {
            return hex.replaceAll("(..)(?!$)", "$1 ");
        }

        private long seconds() {
            return (System.currentTimeMillis() - startTime) / 1000;
        }

        private static String hex(long value, int bytes) {
            // Zero-padded to two digits per byte; a value too large for the width is printed in
            // full, so the field widens.
            return String.format(Locale.US, "%0" + (bytes * 2) + "X", value);
        }
    }
}
