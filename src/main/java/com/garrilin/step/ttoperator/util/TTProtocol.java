package com.garrilin.step.ttoperator.util;

import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.view.log.LogActivity;

import java.nio.charset.StandardCharsets;

/**
 * The hand-held terminal ("TT") protocol spoken over a board's Bluetooth service. A TT frame is
 * STX, the terminal address, the payload, a CRC as 4 hex digits over the characters from index 2
 * up to the CRC, and ETX.
 */
public class TTProtocol {

    private final BaseBtService btService;

    public TTProtocol(BaseBtService btService) {
        this.btService = btService;
    }

    /**
     * Takes every frame the service received; a TT frame whose CRC checks out goes to the log.
     */
    public void decode(String frame) {
        if (frame.length() < 8 || frame.charAt(1) == 'F' || frame.charAt(1) == 0) {
            return;
        }
        String crc = frame.substring(frame.length() - 5, frame.length() - 1);
        if (calcCRC(frame.substring(2, frame.length() - 5)).equalsIgnoreCase(crc)) {
            LogActivity.addLog(frame.substring(2, frame.length() - 5), btService.getBtName() + " TT");
        }
    }

    /**
     * CRC-16/Modbus over the characters (one byte each), as 4 uppercase hex digits.
     */
    public static String calcCRC(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= b & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format("%04X", crc);
    }
}
