/*
 * Declares the hooks an app supplies for requests: headers to send, first claim on a failed server
 * result, and notice of each reported failure.
 */
package me.seven.support_request;

import android.content.Context;

import java.util.Map;

import me.seven.support_request.result.ResultInfo;

public interface OnRequestCallback {

    /*请求header方法提供外部实现*/
    Map<String, String> getRequestHeaders();

    /*系统级错误处理，返回true表示已处理*/
    boolean onSystemError(Context context, ResultInfo resultInfo);

    /*其它错误回调*/
    void onError(Context context, int errorCode, String errorMessage, String upError);
}
