/*
 * Turns one raw HTTP response body, or a stream error, into a call to either onSuccess or
 * onFailure in a subclass. A body goes from onNext to sucess, where it is read whole, handed to
 * the parser held by RequestAgent and routed by its success flag. Stream errors go through
 * onError, which maps exception types to numeric codes. Both failure paths end in doOnFailure,
 * which calls the subclass first and then the app callback from RequestAgent. The Dialog
 * constructor ties the subscription's lifetime to that dialog.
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
import me.seven.support_utils.format.ObjectUtil;
import me.seven.support_utils.log.LogUtil;

import okhttp3.ResponseBody;

public abstract class BaseSubscriber<T> extends DisposableSubscriber<ResponseBody> {

    /**
     * Used only to hand to the app callback's onSystemError and onError.
     */
    private Context mContext = null;

    /**
     * Overwritten on every successful result, so a success without a timestamp key sets it back to
     * null; failures leave it unchanged.
     */
    protected String timestamp = null;

    public BaseSubscriber(Context context) {
        this.mContext = context;
    }

    /**
     * Cancelling or dismissing the dialog disposes this subscriber, so a response that arrives
     * later is not delivered; both listeners replace any the dialog already had.
     */
    public BaseSubscriber(Dialog dialog) {
        this.mContext = dialog.getContext();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isDisposed()) {
                    dispose();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
        LogUtil.e("BaseSubscriber", "onStart");
        // super.onStart issues the unbounded request upstream; without it the subscriber asks for
        // nothing and never receives a body.
        super.onStart();
    }

    @Override
    public void onComplete() {
        LogUtil.e("BaseSubscriber", "onComplete");
    }


    @Override
    public void onError(Throwable t) {
        //取异常链中最后一个仍带有cause的异常
        for (Throwable throwable = t; throwable.getCause() != null; throwable = throwable.getCause()) {
            t = throwable;
        }
        int errorCode = 9999;
        String errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        // The connection-level exceptions below all map to 9998, each with its class name in the
        // message; only SocketTimeoutException gets 9997, and anything else keeps 9999.
        if (t instanceof BindException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[BindException]";
        } else if (t instanceof ConnectException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[ConnectException]";
        } else if (t instanceof HttpRetryException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[HttpRetryException]";
        } else if (t instanceof MalformedURLException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[MalformedURLException]";
        } else if (t instanceof NoRouteToHostException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[NoRouteToHostException]";
        } else if (t instanceof PortUnreachableException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02[PortUnreachableException]";
        } else if (t instanceof ProtocolException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[ProtocolException]";
        } else if (t instanceof SocketException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[SocketException]";
        } else if (t instanceof UnknownHostException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[UnknownHostException]";
        } else if (t instanceof UnknownServiceException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[UnknownServiceException]";
        } else if (t instanceof URISyntaxException) {
            errorCode = 9998;
            errorMessage = "\u8bf7\u6c42\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u5f02\u5e38[URISyntaxException]";
        } else if (t instanceof SocketTimeoutException) {
            errorCode = 9997;
            errorMessage = "\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        // The third argument is the exception's own text, which is logged and passed to the app
        // callback as upError but never reaches onFailure.
        doOnFailure(errorCode, errorMessage, t.getLocalizedMessage());
    }


    @Override
    public void onNext(ResponseBody t) {
        LogUtil.e("BaseSubscriber", "onNext");
        sucess(t);
    }

    /*解析请求结果*/
    protected void sucess(ResponseBody responseBody) {
        ResultInfo result = null;
        try {
            // string() reads the whole body; an I/O error here or any exception from the parser
            // lands in the catch as code 9995.
            String ret = responseBody.string();
            // An empty body skips parsing and leaves result null, which ends in 9996 below; a
            // parser that returns null ends the same way.
            if (!TextUtils.isEmpty(ret)) {
                LogUtil.d("json", ret);
                result = RequestAgent.getIntance().getResultParser().parser(ret);
            }
        } catch (Exception e) {
            doOnFailure(9995, "\u6570\u636e\u89e3\u6790\u51fa\u73b0\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", e.getLocalizedMessage());
            return;
        }
        // Only reading and parsing are caught: what onSuccess or onFailure throws reaches the caller.
        if (result != null) {
            if (result.isSuccess) {
                //保存接口返回的时间戳
                this.timestamp = result.timestamp;
                // The cast is unchecked, so a wrong items type is not caught here but fails later,
                // in or after the subclass's onSuccess.
                onSuccess((T) result.items, result.msg);
            } else {
                // The app callback gets first claim: if it returns true, onFailure and onError
                // both receive 9994 with a null message, and the server's code and msg are
                // dropped.
                if (RequestAgent.getIntance().getOnRequestCallback().onSystemError(mContext, result)) {
                    doOnFailure(9994, null, null);
                } else {
                    // Otherwise the server's own values pass through, e.g. a body with err 3
                    // reaches onFailure with code 3 and its msg.
                    doOnFailure(result.code, result.msg, null);
                }
            }
        } else {
            doOnFailure(9996, "\u6570\u636e\u89e3\u6790\u51fa\u73b0\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", "\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a");
        }

    }

    /**
     * 请求成功回调
     */
    protected abstract void onSuccess(T t, String msg);

    /**
     * Runs for every failure, before the log line and the app callback; errMsg is null for code
     * 9994.
     */
    protected abstract void onFailure(int errCode, String errMsg);

    /**
     * The order matters: the subclass hears first, then the log line, then the app's onError, and
     * an exception thrown from onFailure skips the other two. The log reads like code=9996
     * message=<errorMessage>  upError=<error>, with the upError part left out when
     * ObjectUtil.isEmpty reports error as empty.
     */
    private void doOnFailure(int code, String errorMessage, String error) {

        onFailure(code, errorMessage);

        String buffer = "code=" + code + "  " +
                "message=" + errorMessage;
        if (!ObjectUtil.isEmpty(error)) {
            buffer += "  upError=" + error;
        }

        LogUtil.e("BaseSubscriber", buffer);

        RequestAgent.getIntance().getOnRequestCallback().onError(mContext, code, errorMessage, error);
    }
}
