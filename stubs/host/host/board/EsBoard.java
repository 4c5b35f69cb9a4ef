/*
 * Host stand-in: the ES/EP board behind the YTBT serial adapter, on the Modbus side of
 * ModbusBoard, as board.BoardProtocol frames it: a read of an address below 1000 carries its
 * register count plus 0x90 (a plain count there is refused with FF 83 02). Tests store its order
 * number (0036-003C, one character a register), sensor name and data (2508, 6 registers) and
 * fault (low byte of 2104); the commands written to 2000 are only kept in `commands`.
 */
package host.board;

public class EsBoard extends ModbusBoard {

    @Override
    protected int count(int addr, int field) {
        return addr < 0x1000 ? field - 0x90 : field;
    }

    @Override
    protected void command(int value) {
    }
}
