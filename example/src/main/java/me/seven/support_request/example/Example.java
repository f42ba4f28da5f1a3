/*
 * Drives the library end to end against a live server: main reruns this class as a single
 * Robolectric test, and run configures the shared RequestAgent, builds an OkHttp client with the
 * agent's timeout, then fetches each path in turn. Each response body flows through a
 * BaseSubscriber that prints either the parsed success or the mapped failure. The agent callback
 * prints every error it is told about and claims 401 replies as system errors.
 */
package me.seven.support_request.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import me.seven.support_request.OnRequestCallback;
import me.seven.support_request.RequestAgent;
import me.seven.support_request.base.BaseSubscriber;
import me.seven.support_request.result.ResultInfo;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Uses the library as an app does: sets up RequestAgent, GETs each path from the server with
 * OkHttp and hands each response body to a BaseSubscriber. Arguments: the server address, then
 * the paths. Robolectric is the host: main hands this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // The class runs again in Robolectric's class loader, so the arguments go through a property.
        System.setProperty("example.args", String.join(" ", args));
        // Failures are printed as stack traces and turned into exit status 1, so a calling script
        // can tell whether the run threw.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // main joined the arguments with single spaces, so an argument that itself contains a
        // space would split into two here.
        String[] args = System.getProperty("example.args").split(" ");
        // The same address serves as both servers; the callback's headers are read again for each
        // request below.
        final RequestAgent agent = RequestAgent.getIntance().init(args[0], args[0])
                .setOnRequestCallback(new OnRequestCallback() {
                    @Override
                    public Map<String, String> getRequestHeaders() {
                        return Collections.singletonMap("Accept", "application/json");
                    }

                    @Override
                    public boolean onSystemError(Context context, ResultInfo resultInfo) {
                        return resultInfo.code == 401; /*登录已过期*/
                    }

                    @Override
                    public void onError(Context context, int errorCode, String errorMessage, String upError) {
                        System.out.println("  onError code=" + errorCode + " message=" + errorMessage + " upError=" + upError);
                    }
                });
        // getTime_out is taken as seconds for all three timeouts, so the client gives up when the
        // agent's setting says to.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(agent.getTime_out(), TimeUnit.SECONDS)
                .readTimeout(agent.getTime_out(), TimeUnit.SECONDS)
                .writeTimeout(agent.getTime_out(), TimeUnit.SECONDS)
                .build();
        Context context = RuntimeEnvironment.getApplication();

        // Starts at 1 because args[0] is the server address.
        for (int i = 1; i < args.length; i++) {
            final String path = args[i];
            System.out.println("GET " + agent.getApi_server() + path);
            // With no scheduler, fromCallable runs the call on this thread at subscribe time, so
            // requests run one after another and each result is printed before the next GET
            // starts. An exception from execute reaches the subscriber's error path and is mapped
            // to a code there.
            Flowable.fromCallable(new Callable<ResponseBody>() {
                @Override
                public ResponseBody call() throws Exception {
                    // Plain string concatenation: the server address must end with a slash or the
                    // path must start with one.
                    Request.Builder request = new Request.Builder().url(agent.getApi_server() + path);
                    for (Map.Entry<String, String> header : agent.getOnRequestCallback().getRequestHeaders().entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    return client.newCall(request.build()).execute().body();
                }
            }).subscribe(new BaseSubscriber<Object>(context) {
                @Override
                protected void onSuccess(Object items, String msg) {
                    System.out.println("  onSuccess items=" + items + " msg=" + msg + " timestamp=" + timestamp);
                }

                @Override
                protected void onFailure(int errCode, String errMsg) {
                    System.out.println("  onFailure code=" + errCode + " msg=" + errMsg);
                }
            });
        }
    }
}
