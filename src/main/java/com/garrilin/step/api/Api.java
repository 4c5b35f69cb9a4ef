package com.garrilin.step.api;

import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.LegalitySaveBean;
import com.garrilin.step.model.bean.LegalityStatus;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SYS module's REST calls, as paths on the server setting (MyApplication.baseUrl).
 */
public interface Api {

    @POST("step/elevator/eid")
    Call<ResultYd<List<LegalityEidStr>>> getElevatorByEid(@Body Request request);

    @POST("step/elevator/page")
    Call<ResultYd<Records>> getElevators(@Body Request request);

    @POST("step/certificate/save")
    Call<Map<String, Object>> saveCertificateEid(@Body LegalitySaveBean<LegalityStatus> bean);

    @POST("step/parameter")
    Call<ResultYd> getParameter(@Body Request request);

    /** The board's activation code for the code its LCD shows (a licence server). */
    @POST("step/activation/code")
    Call<ResultYd<String>> getVCode(@Body Request request);
}
