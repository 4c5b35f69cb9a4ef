package com.garrilin.smart.comm;

/**
 * Immutable holder of serial line settings. Values are stored as given, with no range checks;
 * MyBTSocket.init accepts it without reading any of them.
 */
public class SerialConfigPara {

    /**
     * The default constructor
     *
     * @param baudRate The configured baud rate
     * @param stopBit The configured number of stop bits
     * @param dataBit The configured number of data bits
     * @param parity The configured parity scheme
     * @param flowControl The configured flow control scheme
     */
    public SerialConfigPara(int baudRate, int stopBit, int dataBit, int parity, int flowControl) {
        this.baudRate = baudRate;
        this.stopBit = stopBit;
        this.dataBit = dataBit;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBit() {
        return dataBit;
    }

    public int getFlowControl() {
        return flowControl;
    }

    public int getParity() {
        return parity;
    }

    public int getStopBit() {
        return stopBit;
    }

    private int baudRate;
    private int stopBit;
    private int dataBit;
    private int parity;
    private int flowControl;
}
