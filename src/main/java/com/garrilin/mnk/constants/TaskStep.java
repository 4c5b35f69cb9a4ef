/*
 * Lists the steps of a board task run and gives each one its display label as a string resource.
 */
package com.garrilin.mnk.constants;

import androidx.annotation.StringRes;

import com.garrilin.ytsmartopen.R;

public enum TaskStep {
    BasicData,
    ElevNo,
    ReleaseAuth,
    WriteTask,
    ReadTask,
    RecoveryAuth,
    FaultInfo,
    CleanFault,
    StatisticalData,
    ReleaseUserAuth;

    @StringRes
    public int stringRes() {
        // Every declared constant has its own case, so no current step reaches the default
        // step_pre_task label.
        switch (this) {
            case ElevNo:
                return R.string.step_pre_task_1;
            case ReleaseAuth:
                return R.string.step_pre_task_2;
            case WriteTask:
                return R.string.step_pre_task_3;
            case ReadTask:
                return R.string.step_pre_task_4;
            case RecoveryAuth:
                return R.string.step_pre_task_5;
            case FaultInfo:
                return R.string.step_pre_task_6;
            case CleanFault:
                return R.string.step_pre_task_7;
            case StatisticalData:
                return R.string.step_pre_task_8;
            case ReleaseUserAuth:
                return R.string.step_pre_task_9;
            // BasicData has its own resource outside the numbered series, which runs from
            // step_pre_task_1 for ElevNo to step_pre_task_9 for ReleaseUserAuth.
            case BasicData:
                return R.string.step_read_basic_data;
            default:
                return R.string.step_pre_task;
        }
    }
}
