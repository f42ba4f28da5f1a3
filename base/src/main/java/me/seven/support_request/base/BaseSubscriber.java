/*
 * Turns raw OkHttp response bodies from an RxJava Flowable into typed results for the two abstract
 * callbacks, onSuccess and onFailure. onNext hands each body to sucess, which reads it, parses it
 * with the parser held by RequestAgent, and picks success or one of several failure codes. onError
 * maps the root cause of a stream error to a code and message. When built from a Dialog,
 * cancelling or dismissing that dialog disposes the subscription.
 */
package me.seven.support_request.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import io.reactivex.subscribers.DisposableSubscriber;

import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import me.seven.support_request.RequestAgent;
import me.seven.support_request.result.ResultInfo;
import me.seven.support_utils.log.LogUtil;

import okhttp3.ResponseBody;

/**
 * 描述: 网络请求回调处理
 */

public abstract class BaseSubscriber<T> extends DisposableSubscriber<ResponseBody> {

    /**
     * Kept only so it can be passed to the request callback's onSystemError when a result is not
     * successful.
     */
    private Context mContext = null;
    /**
     * Null until the first successful result, then overwritten by each one; failures leave the
     * previous value in place.
     */
    protected String timestamp = null;

    public BaseSubscriber(Context cxt) {
        mContext = cxt;
    }

    public BaseSubscriber(Dialog mDialog) {
        mContext = mDialog.getContext();
        // Cancelling a dialog also dismisses it, so both listeners can fire; the isDisposed check
        // skips the second dispose.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isDisposed()) {
                    dispose();
                }
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isDisposed()) {
                    dispose();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        LogUtil.e("BaseSubscriber","onStart");
        // DisposableSubscriber's default onStart requests items from upstream, so dropping this
        // call would stop any body from arriving.
        super.onStart();
    }

    @Override
    public void onComplete() {
        LogUtil.e("BaseSubscriber","onComplete");
    }

    @Override
    public void onError(Throwable t) {
        LogUtil.e("BaseSubscriber","onError");
        // 取最底层的异常
        while(t.getCause()!=null){
            t = t.getCause();
        }

        // Defaults to 9999 for a root cause that matches none of the branches below; 9998 marks
        // connection and URL errors, and 9997 marks a timeout.
        String msg  = "请求发生错误，请稍后重试";
        int code = 9999;
        if (t instanceof BindException) {
            code = 9998;
            msg = "请求发生错误，错误异常[BindException]";
        } else if (t instanceof ConnectException) {
            code = 9998;
            msg = "请求发生错误，错误异常[ConnectException]";
        } else if (t instanceof HttpRetryException) {
            code = 9998;
            msg = "请求发生错误，错误异常[HttpRetryException]";
        } else if (t instanceof MalformedURLException) {
            code = 9998;
            msg = "请求发生错误，错误异常[MalformedURLException]";
        } else if (t instanceof NoRouteToHostException) {
            code = 9998;
            msg = "请求发生错误，错误异常[NoRouteToHostException]";
        } else if (t instanceof PortUnreachableException) {
            code = 9998;
            msg = "请求发生错误，错误异[PortUnreachableException]";
        } else if (t instanceof ProtocolException) {
            code = 9998;
            msg = "请求发生错误，错误异常[ProtocolException]";
        } else if (t instanceof SocketException) {
            code = 9998;
            msg = "请求发生错误，错误异常[SocketException]";
        } else if (t instanceof UnknownHostException) {
            code = 9998;
            msg = "请求发生错误，错误异常[UnknownHostException]";
        } else if (t instanceof UnknownServiceException) {
            code = 9998;
            msg = "请求发生错误，错误异常[UnknownServiceException]";
        } else if (t instanceof URISyntaxException) {
            code = 9998;
            msg = "请求发生错误，错误异常[URISyntaxException]";
        } else if (t instanceof SocketTimeoutException){
            code = 9997;
            msg = "请求超时，请稍后重试";
        }

        onFailure(code, msg);
        // Logs the root cause's own message, not the text passed to onFailure.
        LogUtil.e("BaseSubscriber", "code=" + code + "  message=" + t.getLocalizedMessage());
    }

    @Override
    public void onNext(ResponseBody responseBody) {
        LogUtil.e("BaseSubscriber","onNext");
        sucess(responseBody);
    }

    protected void sucess(ResponseBody body){
        ResultInfo resultInfo = null;
        try {
            // ResponseBody.string() reads the whole body and can be called only once. An empty
            // body leaves resultInfo null, which leads to code 9996.
            String str = body.string();

            if (!TextUtils.isEmpty(str)) {
                LogUtil.d("json", str);
                resultInfo = RequestAgent.getIntance().getResultParser().parser(str);
            }
        } catch (Exception exception) {
            onFailure(9995, "数据解析出现错误，请稍后重试");
            LogUtil.e("BaseSubscriber", "code=9995  message=" + exception.getLocalizedMessage());
            return;
        }
        // Only reading and parsing are caught: what onSuccess or onFailure throws reaches the caller.
        if (resultInfo != null) {
            if (resultInfo.isSuccess) {
                timestamp = resultInfo.timestamp;
                // The cast is unchecked, so the parsed items must really be of type T.
                onSuccess((T) resultInfo.items,resultInfo.msg);
            } else {
                // If onSystemError returns true, the failure is reported as 9994 with a null
                // message, so onFailure must accept a null msg.
                if (RequestAgent.getIntance().getOnRequestCallback().onSystemError(mContext, resultInfo)) {
                   onFailure(9994, null);
                } else {
                    onFailure(resultInfo.code, resultInfo.msg);
                }
            }
        } else {
            onFailure(9996, "数据解析出现错误，请稍后重试");
            LogUtil.e("BaseSubscriber", "code=9996  message=数据解析出现错误，请稍后重试");
        }
    }

    //返回成功
    protected abstract void onSuccess(T response,String msg);

    //返回失败
    protected abstract void onFailure(int code, String msg);
}
