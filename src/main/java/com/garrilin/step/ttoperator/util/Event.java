/*
 * Small mutable payload classes that carry values such as input codes, display text, protocol
 * numbers, activation data, visibility flags, plotted points and parameter frames. Each
 * constructor only stores its arguments in public fields, with no checks, and passed objects such
 * as PointF and Point are kept by reference. Readers use the fields directly.
 */
package com.garrilin.step.ttoperator.util;

import android.graphics.Point;
import android.graphics.PointF;

public class Event {

    public static class InputCode {
        public boolean isInput;
        public String code;

        public InputCode(boolean isInput, String code) {
            this.isInput = isInput;
            this.code = code;
        }
    }

    public static class InverterDisplayUpdateEvent {
        public int light;
        public String ledString;
        public String lcdString;

        public InverterDisplayUpdateEvent(int light, String ledString, String lcdString) {
            this.light = light;
            this.ledString = ledString;
            this.lcdString = lcdString;
        }
    }

    public static class ProtocolChangedEvent {
        public int mProtocol;

        public ProtocolChangedEvent(int protocol) {
            mProtocol = protocol;
        }
    }


    public static class OnActivation {
        public String ActivationCode;
        public int ttCode;

        public OnActivation(String activationCode, int code) {
            ActivationCode = activationCode;
            this.ttCode = code;
        }
    }

    public static class OnVisibleChangeEvent {
        public boolean visible;

        public OnVisibleChangeEvent(boolean visibility) {
            visible = visibility;
        }
    }

    public static class OnAddPointEvent {
        public String lcdStr;
        public PointF point;

        /**
         * The point comes first and the display text second, which is the reverse of the field
         * order.
         */
        public OnAddPointEvent(PointF Apoint, String lcdDisplay) {
            lcdStr = lcdDisplay;
            point = Apoint;
        }
    }

    public static class UploadParamMap {
        public String frame;

        public UploadParamMap(String stringBuilder) {
            frame = stringBuilder;
        }
    }

    public static class DownParamExcel {
        public String frame;

        public DownParamExcel(String stringBuilder) {
            frame = stringBuilder;
        }
    }

    /**
     * The three constructors set different subsets of the fields. Any field not set keeps its Java
     * default: null for cursorPos, lcdString or ackData, and 0 for cursorType.
     */
    public static class OnLcdDisplayEvent {
        public String lcdString;
        public Point cursorPos;
        public int cursorType;
        public char cmd;
        public String ackData;

        public OnLcdDisplayEvent(char cmd, String lcdString, int cursorType, Point cursorPos) {
            this.cmd = cmd;
            this.lcdString = lcdString;
            this.cursorType = cursorType;
            this.cursorPos = cursorPos;
        }

        /**
         * This constructor leaves cursorPos null, cursorType 0 and ackData null, so readers must
         * check before using the cursor or the acknowledgement data.
         */
        public OnLcdDisplayEvent(char cmd, String lcdString) {
            this.cmd = cmd;
            this.lcdString = lcdString;
        }

        /**
         * This constructor sets the acknowledgement data but no cursor, so cursorPos stays null
         * and cursorType stays 0.
         */
        public OnLcdDisplayEvent(char cmd, String lcdString, String ackData) {
            this.cmd = cmd;
            this.lcdString = lcdString;
            this.ackData = ackData;
        }
    }
}
