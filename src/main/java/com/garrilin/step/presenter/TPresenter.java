package com.garrilin.step.presenter;

/**
 * The screen side of a server call of TMode: the result or the error text, and the wait dialog.
 */
public interface TPresenter<T> extends BasePresenter {
    void getSuccess(T data);

    void getFailed(String message);
}
