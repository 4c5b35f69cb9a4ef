package com.garrilin.step.ttoperator.event;

/**
 * EventBus message with the link state of the board's Bluetooth service (BaseBtService.STATE_*).
 */
public class ConnectStatue {
    private final int isConnect;

    public ConnectStatue(int isConnect) {
        this.isConnect = isConnect;
    }

    public int getIsConnect() {
        return isConnect;
    }
}
