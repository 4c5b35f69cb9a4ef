package com.garrilin.mnk.constants;

/**
 * Errors of the parameter-package import and export, with the codes and messages shown to the
 * user.
 */
public enum PackageErrors {

    Network(6001, "网络请求失败"),
    NoPackage(6002, "未找到参数包"),
    Parse(6003, "参数包解析失败"),
    UnsupportedBoard(6004, "不支持的主控板"),
    ReadBasic(6005, "获取主板基础数据失败"),
    ElevNo(6006, "获取电梯编号失败"),
    EmptyElevNo(6007, "电梯编号为空"),
    Export(6008, "参数包导出失败");
    private final int errorCode;
    private final String message;

    PackageErrors(int errorCode, String message) {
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
