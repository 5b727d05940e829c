package com.lorneno.sdk.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SDK server's calls. Each takes and answers a JSON object; an answer's "code" is 0 on
 * success, otherwise "msg" says why.
 */
public interface DoubleApi {

    @POST("user/login")
    Call<ResponseBody> login(@Body RequestBody body);

    @POST("user/bind")
    Call<ResponseBody> bind(@Body RequestBody body);

    @POST("pay/list")
    Call<ResponseBody> payList(@Body RequestBody body);

    @POST("pay/order")
    Call<ResponseBody> pay(@Body RequestBody body);

    /** The path holds "eve", so RetrofitUtils falls back to the other hosts when this fails. */
    @POST("eve/log")
    Call<ResponseBody> event(@Body RequestBody body);

    @POST("sdk/info")
    Call<ResponseBody> info(@Body RequestBody body);
}
