/*
 * Host stand-in: the DR (XDR/SDR) door controller board behind the YTBT serial adapter, on the
 * Modbus side of ModbusBoard. Tests store its version text (2211-2216), order number (0015-0018),
 * faults (2120/2121) and parameters; its command register 2000 drives the door as
 * app.device.DrModel reads it: 0001 pole learning (mode 2100 = 1, state in the low nibble of 2101:
 * 2 running, 3 done), 0002 travel learning (mode 3, state 6, then 7), 0000 stop (state B, door at
 * rest), 0006 clear faults (2120/2121, the warning bit 7 of 2101, a fault state C), 0008 parameter
 * reset (fault bit 9 of 2120 cleared, mode back to 1), 000C import reset (210A = 0003 when done).
 * A learning run or import ends after stepReads further reads.
 */
package host.board;

public class DrBoard extends ModbusBoard {
    /** How many reads a learning run or an import reset takes to finish. */
    public volatile int stepReads = 2;

    private Runnable running;
    private int readsLeft;

    @Override
    protected synchronized void command(int value) {
        switch (value) {
            case 0x0000:
                running = null;
                state(0xB);
                break;
            case 0x0001:
                learn(1, 2, 3);
                break;
            case 0x0002:
                learn(3, 6, 7);
                break;
            case 0x0006:
                set(0x2120, 0);
                set(0x2121, 0);
                set(0x2101, get(0x2101) & ~0x80);
                if ((get(0x2101) & 0xF) == 0xC) {
                    state(0xB);
                }
                break;
            case 0x0008:
                set(0x2120, get(0x2120) & ~(1 << 9));
                set(0x2100, 1);
                break;
            case 0x000C:
                set(0x210A, 0);
                later(() -> set(0x210A, 3));
                break;
            default:
                break;
        }
    }

    @Override
    protected synchronized void onRead(int addr, int n) {
        if (running != null && --readsLeft <= 0) {
            Runnable r = running;
            running = null;
            r.run();
        }
    }

    private void learn(int mode, int busy, int done) {
        set(0x2100, mode);
        state(busy);
        later(() -> state(done));
    }

    private void later(Runnable r) {
        running = r;
        readsLeft = stepReads;
    }

    private void state(int s) {
        set(0x2101, (get(0x2101) & ~0xF) | s);
    }
}
