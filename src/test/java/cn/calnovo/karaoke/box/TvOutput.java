/*
 * Copies everything printed to System.out into a shared record while still printing it. capture
 * clears the record and installs the copying stream once; printed searches the record for a whole
 * line.
 */
package cn.calnovo.karaoke.box;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Test helper: what the TV stand-in's devices print (the dongle's settings, the decoder's pitch and volume). */
public final class TvOutput {
    private static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private static PrintStream tee;

    public static synchronized void capture() {
        synchronized (seen) {
            seen.reset();
        }
        // A repeated capture only clears the record, since wrapping the tee again would record
        // each byte twice.
        if (System.out == tee) return;
        PrintStream out = System.out;
        System.setOut(tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (seen) {
                    seen.write(b);
                }
            }
        }, true));
    }

    public static boolean printed(String line) {
        synchronized (seen) {
            // The line end is part of the search, so text that is only the start of a longer line
            // doesn't match.
            return seen.toString().contains(line + System.lineSeparator());
        }
    }
}
