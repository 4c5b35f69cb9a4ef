/*
 * Data for one write plan of a segment. The executor sends its count, size, address and block
 * index as commands 103, 100, 101 and 104, and writes each entry of adus as one packet.
 */
package com.garrilin.mnk.program.core.model;

import java.util.List;

/***烧录计划***/
public class ProgramPlan {
    private int address;//烧录起始端地址
    private int size;//总序列大小
    private int blockIndex;//当前烧录计划的block索引
    private int count;//待烧录包数量
    /**
     * Raw list; the executor casts each element to ProgramAdu and adds the list size to total
     * progress.
     */
    private List adus;//待烧录包计划

    public int getAddress() {
        return address;
    }

    public int getSize() {
        return size;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public int getCount() {
        return count;
    }

    public List getAdus() {
        return adus;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAdus(List adus) {
        this.adus = adus;
    }
}
