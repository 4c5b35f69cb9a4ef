/*
 * Per-command send settings: a reply timeout in ms, whether the writer waits for a reply, and how
 * many retries follow the first send. The defaults allow five sends of 300 ms each.
 */
package app.bluetooth;

public class CmdConfig {
    // 每个命令反馈最长等时时间
    long timeout;
    // 是否等待回复
    boolean waitForResponse;
    // 最大重试次数，除首次发送次数
    int maxRetries;

    public CmdConfig(long timeout, boolean waitForResponse, int maxRetries) {
        this.timeout = timeout;
        this.waitForResponse = waitForResponse;
        this.maxRetries = maxRetries;
    }

    public static CmdConfig defaultConfig() {
        return new CmdConfig(
                300L,
                true,
                4
        );
    }
}
