/*
 * Pairs each debugging failure with a numeric error code and a Chinese message.
 */
package com.garrilin.mnk.constants;

public enum DebugErrors {

    /**
     * ElNo uses 5100, while the other codes run from 5001 to 5014 in declaration order.
     */
    ElNo(5100, "作番不一致"),
    BluetoothDisconnect(5001, "蓝牙未连接"),
    DeviceNoResponse(5002, "下发指令无响应"),
    AbnormalData(5003, "收到异常数据"),
    NoParameterTable(5004, "未找到参数表"),
    SetBaudRate(5005, "设置波特率失败"),
    ElevNo(5006, "获取电梯编号失败"),
    WriteTask(5007, "执行写入任务失败"),
    ReadTask(5008, "执行读取任务失败"),
    ReadFaultCount(5009, "获取故障次数失败"),
    ReadBasic(5010, "获取主板基础数据失败"),
    UnsupportedBoard(5011, "不支持的主控板"),
    ShakeHand(5012, "握手失败"),
    ReleaseAuth(5013, "解除主控板权限失败"),
    RecoveryAuth(5014, "恢复主控板权限失败");
    /**
     * There is no lookup by code, so turning a code back into a constant needs a scan of values().
     */
    private final int errorCode;
    private final String message;

    DebugErrors(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
