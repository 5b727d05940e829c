package com.lorneno.sdk.common.interfaces;

/**
 * Answer of one SDK job: onSuccess with its result, onFailure when the server refuses it, and
 * onError when the call itself fails.
 */
public interface DistributorCallBack<T> {

    void onSuccess(T result, String msg);

    void onError(Exception e);

    void onFailure(int code, String msg);
}
