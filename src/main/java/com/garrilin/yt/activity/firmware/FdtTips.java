/*
 * Returns HTML-formatted Chinese instruction texts for firmware burning: a warning to power the
 * elevator down, set DIP switches, power up and stay on the page until success is reported, and a
 * numbered step guide. Both methods take the same integer id and a name; ids 13, 14, 21, 22 and 23
 * select texts, and for id 13 in both methods and id 14 in the step guide, a name of "S" or "V"
 * picks a different variant. Red emphasis uses font color tags and line breaks use <br>, so the
 * formatting shows only where the text is rendered as HTML.
 */
package com.garrilin.yt.activity.firmware;

import com.garrilin.smart.utils.LogModel;

abstract class FdtTips {

    /**
     * 输入需要配合使用的ID号即可断判断需要显示的值
     *
     * @param constant id
     * @return 警告提示
     */
    static String getWarningTip(int constant, String name) {
        // Default warning, kept for id 14 and for id 13 when name is neither "S" nor "V".
        String tip = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
        // DSP-board variant: switch its DIPSW 1 and 2 off, disconnect it, then connect the MPU
        // board with DIPSW 1 on.
        String safetyPlateTip = "请<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW 1 2 拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
        // Covers both MPU chips U9/U10 and SDC chips U1/U2/U3, and asks for the safety board
        // parameter import once the MPU is running again.
        String mpuTip = "烧录MPU之U9/U10，请<font color=\"#E53333\">电梯关电,等24VB灯灭。</font>将MPU之DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电,</font>等MPU上电工作后，点击<font color=\"#E53333\">安全板参数导入</font><br><br>烧录SDC之U1/U2/U3，请<font color=\"#E53333\">关闭SDC电源。</font>将SDC之DIPSW全部拨OFF，<font color=\"#E53333\">SDC送电</font>\"";
        try {
            switch (constant) {
                case 13:
                    // equals is called on the literal, so a null name just fails the test instead
                    // of throwing.
                    if ("S".equals(name) || "V".equals(name))
                        tip = safetyPlateTip;
                    break;
                case 21:
                    tip = "请<font color=\"#E53333\">电梯关电</font>，将控柜MPU板的DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                    break;
                case 22:
                    tip = mpuTip;
                    break;
                case 23:
                    tip = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW1的 1&2拨OFF<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                    break;
                case 14:
                    break;
                default:
                    // Ids without a case return an empty string, replacing the default.
                    tip = "";
            }
        } catch (Exception e) {
            // Any exception is logged under the tag YT**FdtInfo and an empty string is returned.
            LogModel.printLog("YT**FdtInfo", e);
            return "";
        }
        return tip;

    }

    /**
     * 输入需要配合使用的ID号即可断判断需要显示的值
     *
     * @param constant id
     * @return 步骤提示
     */
    static String getStepGuide(int constant, String name) {
        // Stays empty for ids without a case.
        String description = "";
        String DspPlate = "1）DSP板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW 1 2 拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW 1 2 拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
        String mpuLcd = " 1）MPU板连接,确认DIPSW全部OFF，点击<font color=\"#E53333\">‘校验’</font>按钮，等待校验完毕<br> 2）<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨OFF，<font color=\"#E53333\">电梯送电</font>";
        String mpuDspSdc = " 1）控制柜MPU板或轿顶箱SDC板连接蓝牙模块<br> 2）<font color=\"#E53333\">烧录MPU板上的U9/U10芯片时，电梯关电,等待MPU上的24V灯灭::</font>烧录U9->DIPSW 1&3&4拨ON，烧录U10->DIPSW 1&4拨ON<font color=\"#E53333\">电梯送电</font><br> 3）<font color=\"#E53333\">烧录轿顶SDC板上的U1/U2芯片时，SDC断电::</font>烧录U1->DIPSW 1&2&3拨ON，烧录U2->DIPSW 1&3拨ON<font color=\"#E53333\">SDC送电</font><br> 4）点击<b>烧录</b>按钮<br> 5）烧录完成后，<font color=\"#E53333\">电梯关电或SDC关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电或SDC送电</font><br> 6）<font color=\"#E53333\">烧录MPU板上的U9/U10芯片</font>，待MPU重启上电后<font color=\"#E53333\">点击“安全板参数导入”</font>";
        try {
            switch (constant) {
                case 13:
                    // For id 13, "S" or "V" gets the DSP-board sequence, and any other name gets
                    // the MPU sequence with DIPSW 7 on.
                    if ("S".equals(name) || "V".equals(name))
                        description = DspPlate;
                    else
                        description = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将DIPSW 7拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                    break;
                case 21:
                    // Id 21 starts with a verify step while all switches are off, before DIPSW 1
                    // is set for burning.
                    description = mpuLcd;
                    break;
                case 22:
                    // Id 22 gives separate switch settings per chip: U9 and U10 on the MPU, U1 and
                    // U2 on the SDC.
                    description = mpuDspSdc;
                    break;
                case 23:
                    description = "1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将MPU板上DIPSW1的 1 2 拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将MPU板上DIPSW1的 1 2 拨OFF，<font color=\"#E53333\"></font><font color=\"#E53333\">电梯送电</font>";
                    break;
                case 14:
                    // Id 14 differs by name only in the burning switch: DIPSW 4 for "S" or "V",
                    // DIPSW 8 otherwise.
                    if ("S".equals(name) || "V".equals(name))
                        description = "1)MPU板连接<br>2)<font color=\"#E53333\">电梯关电</font>，将DIPSW 4拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                    else
                        description = "1)MPU板连接<br>2)<font color=\"#E53333\">电梯关电</font>，将DIPSW 8拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                    break;
                default:
                    description = "";
            }
        } catch (Exception e) {
            // Logged like the warning lookup, with an empty string returned.
            LogModel.printLog("YT**FdtInfo", e);
            return "";
        }
        return description;

    }


}
