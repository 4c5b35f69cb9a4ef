package com.garrilin.mnk.program.core.parse;

import com.garrilin.mnk.program.core.model.BaudSettings;
import com.garrilin.mnk.program.core.model.ProgramPlan;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

import java.util.ArrayList;
import java.util.List;

/**
 * One segment of a firmware image: the flash block it goes to, its checksum and the plans
 * (address ranges) it writes. Segments are chained through getNext.
 */
public class ParsedResponse {
    /** Image bytes carried by one data packet (function 0x69). */
    static final int PACKET_SIZE = 128;

    private final BaudSettings baudSettings;
    private final int blockNumber;
    private final List<int[]> planHeads = new ArrayList<>();
    private final List<byte[]> planData = new ArrayList<>();
    private int checksum;
    private ParsedResponse next;

    ParsedResponse(BaudSettings baudSettings, int blockNumber) {
        this.baudSettings = baudSettings;
        this.blockNumber = blockNumber;
    }

    void addPlan(int address, int blockIndex, byte[] data) {
        planHeads.add(new int[]{address, blockIndex});
        planData.add(data);
        for (byte b : data) {
            checksum += b & 0xff;
        }
    }

    void setNext(ParsedResponse next) {
        this.next = next;
    }

    /**
     * The plans with their data packets built for the station. A packet is
     * [station][0x69][packet index, 2 bytes LE][up to PACKET_SIZE image bytes][CRC].
     */
    public List<ProgramPlan> getPlans(int station) {
        List<ProgramPlan> plans = new ArrayList<>();
        for (int i = 0; i < planHeads.size(); i++) {
            byte[] data = planData.get(i);
            List<ProgramAdu> adus = new ArrayList<>();
            for (int offset = 0, index = 0; offset < data.length; offset += PACKET_SIZE, index++) {
                int size = Math.min(PACKET_SIZE, data.length - offset);
                byte[] sub = new byte[size + 2];
                sub[0] = (byte) index;
                sub[1] = (byte) (index >> 8);
                System.arraycopy(data, offset, sub, 2, size);
                adus.add(ProgramAdu.program(station, 0x69, sub));
            }
            ProgramPlan plan = new ProgramPlan();
            plan.setAddress(planHeads.get(i)[0]);
            plan.setBlockIndex(planHeads.get(i)[1]);
            plan.setSize(data.length);
            plan.setCount(adus.size());
            plan.setAdus(adus);
            plans.add(plan);
        }
        return plans;
    }

    public ParsedResponse getNext() {
        return next;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    /** Sum of the segment's image bytes, modulo 2^32. */
    public int getChecksum() {
        return checksum;
    }

    public BaudSettings getBaudSettings() {
        return baudSettings;
    }
}
