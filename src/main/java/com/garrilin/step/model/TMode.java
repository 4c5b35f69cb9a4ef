/*
 * Sends four requests to the server through a Retrofit service built from
 * getRetrofit(MyApplication.baseUrl), and hands each result to the TPresenter the caller passes
 * in. Every method enqueues its call and returns at once, and the reply arrives later in a
 * Callback. Each callback first calls presenter.dismissDialog() and then exactly one of getFailed
 * or getSuccess, so a presenter sees one outcome per request. getErrorMessage turns transport
 * errors into text. A reply without a body is reported as "HTTP " plus the status code, except in
 * saveLegalityEid. No state is kept between calls.
 */
package com.garrilin.step.model;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.api.Api;
import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.LegalitySaveBean;
import com.garrilin.step.model.bean.LegalityStatus;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TMode extends BaseModel {

    /**
     * Passes the caller's Request straight to getElevatorByEid. A body that arrives is handed over
     * whole, so a nonzero code inside ResultYd still reaches getSuccess, and checking it is left
     * to the presenter.
     */
    public void getElevatorEid(Request request, TPresenter<ResultYd<List<LegalityEidStr>>> presenter) {
        final Call<ResultYd<List<LegalityEidStr>>> call = getRetrofit(MyApplication.baseUrl).create(Api.class).getElevatorByEid(request);
        call.enqueue(new Callback<ResultYd<List<LegalityEidStr>>>() {
            @Override
            public void onFailure(Call<ResultYd<List<LegalityEidStr>>> call, Throwable e) {
                presenter.dismissDialog();
                presenter.getFailed(getErrorMessage(e));
            }
            @Override
            public void onResponse(Call<ResultYd<List<LegalityEidStr>>> call, Response<ResultYd<List<LegalityEidStr>>> response) {
                // Retrofit calls onResponse for every HTTP reply, including error statuses. Then
                // body() is null, and that case is reported through getFailed.
                presenter.dismissDialog();
                if (response.body() == null) {
                    presenter.getFailed("HTTP " + response.code());
                } else {
                    presenter.getSuccess(response.body());
                }
            }
        });
    }

    /**
     * Works the same way as getElevatorEid, with a Records page as the payload. Here too, only a
     * missing body counts as a failure.
     */
    public void getElevators(Request request, TPresenter<ResultYd<Records>> presenter) {
        final Call<ResultYd<Records>> call = getRetrofit(MyApplication.baseUrl).create(Api.class).getElevators(request);
        call.enqueue(new Callback<ResultYd<Records>>() {
            @Override
            public void onFailure(Call<ResultYd<Records>> call, Throwable e) {
                presenter.dismissDialog();
                presenter.getFailed(getErrorMessage(e));
            }
            @Override
            public void onResponse(Call<ResultYd<Records>> call, Response<ResultYd<Records>> response) {
                presenter.dismissDialog();
                if (response.body() == null) {
                    presenter.getFailed("HTTP " + response.code());
                } else {
                    presenter.getSuccess(response.body());
                }
            }
        });
    }

    /**
     * Asks the server for the activation code of the code the board shows; a refusal or a failed
     * call reaches getFailed, and only a code the server sends reaches getSuccess.
     */
    public void getVCode(String phone, int type, TPresenter<String> presenter) {
        // The phone argument is sent under the key code, and type under the key type, in a Request
        // built here rather than by the caller.
        Request request = new Request();
        request.put("code", phone);
        request.put("type", type);
        final Call<ResultYd<String>> call = getRetrofit(MyApplication.baseUrl).create(Api.class).getVCode(request);
        call.enqueue(new Callback<ResultYd<String>>() {
            @Override
            public void onFailure(Call<ResultYd<String>> call, Throwable e) {
                presenter.dismissDialog();
                presenter.getFailed(getErrorMessage(e));
            }

            @Override
            public void onResponse(Call<ResultYd<String>> call, Response<ResultYd<String>> response) {
                presenter.dismissDialog();
                ResultYd<String> body = response.body();
                if (body == null) {
                    presenter.getFailed("HTTP " + response.code());
                } else if (body.getCode() != 0) {
                    presenter.getFailed(body.getMessage());
                } else {
                    presenter.getSuccess(body.getData());
                }
            }
        });
    }

    /**
     * The reply is read as a plain map with no ResultYd wrapper, and onResponse passes
     * response.body() on without looking at the status or at any code inside it.
     */
    public void saveLegalityEid(LegalitySaveBean<LegalityStatus> bean, TPresenter<Map<String, Object>> presenter){
        final Call<Map<String, Object>> call = getRetrofit(MyApplication.baseUrl).create(Api.class).saveCertificateEid(bean);
        call.enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable e) {
                presenter.dismissDialog();
                presenter.getFailed(getErrorMessage(e));
            }

            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                presenter.dismissDialog();
                presenter.getSuccess(response.body());
            }
        });
    }
}
