package com.garrilin.step.presenter;

public interface BasePresenter {
    void showDialog(String title);

    void dismissDialog();
}
