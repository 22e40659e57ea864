/*
 * Result handler for one request: Endpoint calls exactly one of onSuccess or onFailure, then
 * onFinish.
 */
package com.lanviza.library.http;

public abstract class ResponseCallback {
    public void onFinish() {}

    public abstract void onSuccess(String response);

    public abstract void onFailure(Throwable error, String response);
}
