/*
 * A stand-in for a Bluetooth blood glucose and blood pressure meter (model 3258, one user), in its
 * place for the Robolectric host. It answers on the other end of the shadow Bluetooth socket: it
 * reads the 8-byte commands the app writes, stays silent on a command with a wrong checksum and
 * where a meter sends no reply (wake-up, turn off), and answers the others with frames built from
 * the readings it holds. The clear command empties its memory.
 */
package com.elrora.mmm.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MeterStandIn {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Per reading: the four data bytes of the 0x25 reply, then those of the 0x26 reply. */
    private final List<int[]> readings = new ArrayList<>();
    private int[] clock = new int[4];

    /** Adds a blood glucose reading; type 0 unmarked, 1 before meal, 2 after meal, 3 control. */
    public synchronized MeterStandIn addGlucose(Date time, int type, int mgPerDl) {
        readings.add(concat(packTime(time, 0), new int[] {mgPerDl & 0xFF, mgPerDl >> 8, 25, (type << 6) | 5}));
        return this;
    }

    public synchronized MeterStandIn addPressure(Date time, int systolic, int diastolic, int pulse) {
        int map = diastolic + (systolic - diastolic) / 3;
        readings.add(concat(packTime(time, 0x80), new int[] {systolic, map, diastolic, pulse}));
        return this;
    }

    public synchronized int size() {
        return readings.size();
    }

    /** Answers on the serial port socket the app opens to the device, until the app is gone. */
    public void answer(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                int[] cmd = new int[8];
                while (true) {
                    for (int i = 0; i < cmd.length; i++) {
                        cmd[i] = in.read();
                        if (cmd[i] < 0) {
                            return;
                        }
                    }
                    int[] data = checksum(cmd, 7) == cmd[7] ? reply(cmd) : null;
                    if (data != null) {
                        int[] frame = {0x51, cmd[1], data[0], data[1], data[2], data[3], 0xA3, 0};
                        frame[7] = checksum(frame, 7);
                        for (int value : frame) {
                            out.write(value);
                        }
                        out.flush();
                    }
                }
            } catch (IOException gone) {
                // the app closed the link or its thread ended
            }
        }, "meter");
        thread.setDaemon(true);
        thread.start();
    }

    /** The four data bytes of the reply to a command, or null where the meter sends none. */
    private synchronized int[] reply(int[] cmd) {
        int index = cmd[2] | (cmd[3] << 8);
        switch (cmd[1]) {
            case 0x24: // project code 3258, revision A, one user
                return new int[] {0x58, 0x32, 0x01, 0x01};
            case 0x33:
                clock = new int[] {cmd[2], cmd[3], cmd[4], cmd[5]};
                return clock;
            case 0x23:
                return clock;
            case 0x27:
                return new int[] {0x78, 0x56, 0x34, 0x12};
            case 0x28:
                return new int[] {0xEF, 0xCD, 0xAB, 0x90};
            case 0x2B:
                int newest = Math.max(readings.size() - 1, 0);
                return new int[] {readings.size() & 0xFF, readings.size() >> 8, newest & 0xFF, newest >> 8};
            case 0x25:
            case 0x26:
                if (index >= readings.size()) {
                    return null;
                }
                int from = cmd[1] == 0x25 ? 0 : 4;
                int[] data = new int[4];
                System.arraycopy(readings.get(index), from, data, 0, 4);
                return data;
            case 0x52:
                readings.clear();
                return new int[4];
            default: // 0x22 wake-up, 0x50 turn off
                return null;
        }
    }

    private static int[] packTime(Date time, int minuteFlags) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int month = c.get(Calendar.MONTH) + 1;
        return new int[] {((month & 7) << 5) | c.get(Calendar.DATE), ((c.get(Calendar.YEAR) - 2000) << 1) | (month >> 3),
                c.get(Calendar.MINUTE) | minuteFlags, c.get(Calendar.HOUR_OF_DAY)};
    }

    private static int checksum(int[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i];
        }
        return sum & 0xFF;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] both = new int[8];
        System.arraycopy(a, 0, both, 0, 4);
        System.arraycopy(b, 0, both, 4, 4);
        return both;
    }
}
