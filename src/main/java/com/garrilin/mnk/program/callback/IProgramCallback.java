package com.garrilin.mnk.program.callback;

/**
 * Progress and outcome of a firmware programming run. programing gets (-1, -1) for protocol steps
 * and (packets written, packets in all) for data packets.
 */
public interface IProgramCallback {
    void programing(int current, int total);

    void finish();

    void onError(int result);
}
