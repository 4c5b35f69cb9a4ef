/*
 * Decodes one fault record from a frame's 16-bit data words into a FaultInfo. The record is tagged
 * with the given reader ID and device and stamped with the current time.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.model.database.FaultInfo;
import protocol.Frame;
import protocol.FrameReader;

import java.util.Calendar;

// 故障信息解析器
public abstract class FaultInfoParser {
    // 解析故障记录
    public static FaultInfo parseFaultInfo(Frame frame, String rdID, String device) {
        byte[] data = FrameReader.readData(frame);
        int index = 0;
        // word 0
        int id = ByteUtils.readUnsignedShort(data, index++);
        // The word packs the fault code and sub-code in decimal, so 1203 gives fault 12, sub-code
        // 3.
        int faultCode = id / 100;
        int subCode = id % 100;
        // word 1
        int opTime = ByteUtils.readUnsignedShort(data, index++);
        // word 2
        int date = ByteUtils.readUnsignedShort(data, index++);
        // word 3
        int time = ByteUtils.readUnsignedShort(data, index++);
        // word 4
        int runTime = ByteUtils.readUnsignedShort(data, index++);
        // word 5, 6
        // word 7
        index += 2;
        // Word 7 is stored as hex text rather than as a number.
        String errClass = ConvertUtils.int2HexString(ByteUtils.readUnsignedShort(data, index++));
        // word 8 ~ 17
        index += 10;
        // word 18
        int runDirect = ByteUtils.readUnsignedShort(data, index++);
        // Bit 3 alone, or bits 1 and 2 together, mark running down: 8 and 6 qualify, but 2 does
        // not.
        boolean runningDown = (runDirect & 8) == 8 || (runDirect & 6) == 6;

        // 日期为MMdd，时间为HHmm；月份大于当前月份时认为是去年的记录
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        int month = date / 100;
        int day = date % 100;
        int hour = time / 100;
        int minute = time % 100;
        // The record has no year or seconds. A month later than the current one means last year,
        // so date 1125 read in February becomes November of the previous year. Seconds are always
        // 00.
        String faultTime = StringUtils.format("%d-%02d-%02d %02d:%02d:%02d",
                Calendar.getInstance().get(Calendar.MONTH) + 1 < month ? curYear - 1 : curYear,
                month, day, hour, minute, 0);

        // 返回故障
        return new FaultInfo(rdID, device, faultCode, subCode, opTime, errClass, runningDown ? 1 : 0, 0, 0,
                    runTime, faultTime, DateUtils.getNowDateString());
    }
}
