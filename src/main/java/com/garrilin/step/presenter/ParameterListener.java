package com.garrilin.step.presenter;

import com.garrilin.step.ttoperator.bean.BatchParameterBean;

/**
 * Progress of a batch parameter export (isExport) or import.
 */
public interface ParameterListener {
    void start(boolean isExport);

    void onMessage(String message);

    void onComplete();

    void onError(String message);

    void onSuccess(boolean isExport, BatchParameterBean bean);
}
