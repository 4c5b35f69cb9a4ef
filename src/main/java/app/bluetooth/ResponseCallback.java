/*
 * Reply handler tied to one command. bindCmd runs when the command is created and on each retry,
 * and sendCmd returns that command.
 */
package app.bluetooth;

public abstract class ResponseCallback {
    private Command cmd;

    public void bindCmd(Command cmd) {
        this.cmd = cmd;
    }

    public Command sendCmd() {
        return cmd;
    }

    /**
     * 收到数据时调用，未收到回复超时则调用 onTimeout()
     *
     * @param bytes data
     * @return 返回true表示该命令已完成，不再等待回复
     */
    public abstract boolean onReceive(byte[] bytes);

    public abstract void onTimeout();
}
