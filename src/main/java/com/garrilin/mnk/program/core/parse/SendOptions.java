package com.garrilin.mnk.program.core.parse;

/**
 * Timeout (ms), whether a reply is awaited, and retries of one programming command. The custom
 * options bound by ProgramManager apply to every send without options of their own.
 */
public class SendOptions {
    private static SendOptions customOptions = new SendOptions(300, true, 4);

    private final int timeout;
    private final boolean responding;
    private final int retryCount;

    public SendOptions(int timeout, boolean responding, int retryCount) {
        this.timeout = timeout;
        this.responding = responding;
        this.retryCount = retryCount;
    }

    public static SendOptions getCustomOptions() {
        return customOptions;
    }

    public static void bindCustomOptions(SendOptions options) {
        customOptions = options;
    }

    /** Sent once, no reply awaited. */
    public static SendOptions defaultNoRespondOptions() {
        return new SendOptions(0, false, 0);
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isResponding() {
        return responding;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
