package com.garrilin.mnk.program.core.executor;

import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.model.BaudSettings;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.AduFrameParser;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

/**
 * Reads the controller's boot-loader version (special read 0x45, register 6, three words: major,
 * minor, variant). It blocks the calling thread until the reply or the timeout, so it must not run
 * on the thread that delivers replies.
 */
class BaudSettingsReader {
    private static final int REGISTER = 6;

    private final IProgram program;
    private final ProgramOptions options;
    private BaudSettings settings;

    BaudSettingsReader(IProgram program, ProgramOptions options) {
        this.program = program;
        this.options = options;
    }

    /**
     * @param fromDevice true to ask the controller again; false returns the last version read,
     *                   asking only when none has been read yet
     * @return the version, or null when the controller does not answer with one
     */
    BaudSettings read(boolean fromDevice) {
        if (!fromDevice && settings != null) {
            return settings;
        }
        final Object lock = new Object();
        final boolean[] done = {false};
        final BaudSettings[] result = {null};
        ProgramCmdReceiver receiver = new ProgramCmdReceiver() {
            private final AduFrameParser parser = new AduFrameParser();

            @Override
            public boolean onReceive(byte[] data) {
                ProgramAdu adu = parser.parse(data);
                if (adu == null) {
                    return false;
                }
                if (!AduFrameParser.isException(adu)) {
                    byte[] words = AduFrameParser.getData(adu);
                    if (words.length >= 6) {
                        result[0] = new BaudSettings(word(words, 0), word(words, 1), word(words, 2));
                    }
                }
                finish();
                return true;
            }

            @Override
            public void onTimeout() {
                finish();
            }

            private void finish() {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        };
        SendOptions sendOptions = new SendOptions(options.getTimeout(), true, options.getRetryCount());
        program.sendWidthOptions(ProgramAdu.read(0x45, REGISTER, 3).pack(), sendOptions, receiver);
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        settings = result[0];
        return settings;
    }

    private static int word(byte[] data, int index) {
        return ((data[index * 2] & 0xff) << 8) | (data[index * 2 + 1] & 0xff);
    }
}
