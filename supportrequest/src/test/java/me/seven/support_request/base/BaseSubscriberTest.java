/*
 * Exercises BaseSubscriber's routing of replies and failures through a Recorder subclass that
 * stores whatever arrives in onSuccess or onFailure. setUp gives the singleton RequestAgent a
 * callback that claims 401 as a system error and logs every onError call into errors, so tests can
 * check both the subclass hook and the agent hook. The helpers reply and fail push one body or one
 * throwable through a synchronous Flowable, so the Recorder is filled by the time it is returned.
 */
package me.seven.support_request.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import me.seven.support_request.OnRequestCallback;
import me.seven.support_request.RequestAgent;
import me.seven.support_request.parser.IResultParser;
import me.seven.support_request.result.ResultInfo;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class BaseSubscriberTest {

    /*callback onError calls as "code msg upError"*/
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        RequestAgent.getIntance().init("http://localhost/", "http://localhost/")
                .setOnRequestCallback(new OnRequestCallback() {
                    @Override
                    public Map<String, String> getRequestHeaders() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public boolean onSystemError(Context context, ResultInfo resultInfo) {
                        return resultInfo.code == 401;
                    }

                    @Override
                    public void onError(Context context, int errorCode, String errorMessage, String upError) {
                        errors.add(errorCode + " " + errorMessage + " " + upError);
                    }
                });
    }

    @After
    public void tearDown() {
        // The agent is a singleton that outlives each test, so without this the plain parser from
        // aParserSetOnTheAgentIsUsed would stay set and break JSON parsing in later tests.
        RequestAgent.getIntance().setResultParser(null);
    }

    @Test
    public void successReachesOnSuccessAndKeepsTimestamp() {
        // items is the nested JSON object, compared through its string form, and the timestamp
        // string comes through unchanged.
        Recorder recorder = reply("{\"err\":0,\"msg\":\"ok\",\"items\":{\"a\":1},\"timestamp\":\"42\"}");
        assertEquals("{\"a\":1}", String.valueOf(recorder.items));
        assertEquals("ok", recorder.msg);
        assertEquals("42", recorder.timestamp);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failedRepliesReachOnFailureThenOnError() {
        Recorder recorder = reply("{\"err\":5,\"msg\":\"bad\"}");
        assertEquals(5, recorder.code);
        assertEquals("bad", recorder.msg);
        // After onFailure, the agent's onError gets the same code and message with a null upError.
        assertEquals("5 bad null", errors.get(0));

        // onSystemError returns true for 401, and the subscriber then reports 9994 with a null
        // message to both onFailure and onError instead of the reply's own.
        recorder = reply("{\"err\":401,\"msg\":\"login\"}");
        assertEquals(9994, recorder.code);
        assertNull(recorder.msg);
        assertEquals("9994 null null", errors.get(1));

        // An empty body maps to 9996 and unparsable text to 9995. Each still adds an onError
        // entry, which is why the 9995 call sits at errors index 3.
        assertEquals(9996, reply("").code);
        assertEquals(9995, reply("not json").code);
        assertTrue(errors.get(3).startsWith("9995 "));
    }

    @Test
    public void anExceptionInOnSuccessReachesTheCallerNotOnFailure() {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(Object items, String msg) {
                throw new ClassCastException("items");
            }
        };
        try {
            // Called directly so the exception propagates to this caller; code stays at its
            // default 0 and errors stays empty, so neither failure path ran.
            recorder.onNext(ResponseBody.create(null, "{\"err\":0}"));
            org.junit.Assert.fail();
        } catch (ClassCastException expected) {
            assertEquals(0, recorder.code);
            assertTrue(errors.isEmpty());
        }
    }

    @Test
    public void networkFailuresAreMappedToCodes() {
        // The exception message becomes the upError part of onError, hence the check on its
        // ending.
        assertEquals(9998, fail(new ConnectException("refused")).code);
        assertTrue(errors.get(0).endsWith(" refused"));

        SocketTimeoutException timeout = new SocketTimeoutException("timeout");
        timeout.initCause(new SocketException("Socket closed"));
        // The timeout itself decides the code, 9997, even though its cause is a SocketException.
        assertEquals(9997, fail(timeout).code);
        assertTrue(errors.get(1).endsWith(" timeout"));

        // Any other throwable falls into 9999; three failures give exactly three onError entries.
        assertEquals(9999, fail(new IllegalStateException("odd")).code);
        assertEquals(3, errors.size());
    }

    @Test
    public void dismissingOrCancellingTheDialogDisposesTheSubscriber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dismissed = new Dialog(activity);
        Dialog cancelled = new Dialog(activity);
        Recorder first = new Recorder(dismissed);
        Recorder second = new Recorder(cancelled);
        dismissed.show();
        cancelled.show();
        // Dialog posts its listener messages to the main looper, and Robolectric runs them only
        // when the looper is idled, so this is what delivers show and, later, dismiss or cancel.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isDisposed());

        dismissed.dismiss();
        // Both dismiss and cancel end a dialog, and each must dispose the subscriber built on it.
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isDisposed());
        assertTrue(second.isDisposed());
    }

    @Test
    public void aParserSetOnTheAgentIsUsed() {
        // This parser accepts any text as a success with the raw body as items, so non-JSON plain
        // text reaches onSuccess.
        RequestAgent.getIntance().setResultParser(new IResultParser() {
            @Override
            public ResultInfo parser(String ret) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.isSuccess = true;
                resultInfo.items = ret;
                return resultInfo;
            }
        });
        assertEquals("plain text", reply("plain text").items);
    }

    private Recorder reply(String body) {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication());
        Flowable.just(ResponseBody.create(null, body)).subscribe(recorder);
        return recorder;
    }

    private Recorder fail(Throwable error) {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication());
        Flowable.<ResponseBody>error(error).subscribe(recorder);
        return recorder;
    }

    static class Recorder extends BaseSubscriber<Object> {
        Object items;
        String msg;
        /**
         * Stays 0 unless onFailure runs; msg is shared by both hooks.
         */
        int code;

        Recorder(Context context) {
            super(context);
        }

        Recorder(Dialog dialog) {
            super(dialog);
        }

        @Override
        protected void onSuccess(Object items, String msg) {
            this.items = items;
            this.msg = msg;
        }

        @Override
        protected void onFailure(int errCode, String errMsg) {
            this.code = errCode;
            this.msg = errMsg;
        }
    }
}
