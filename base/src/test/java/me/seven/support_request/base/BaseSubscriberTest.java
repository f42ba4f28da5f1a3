/*
 * Checks, under Robolectric, how a BaseSubscriber subclass receives parsed replies and failures.
 * setUp points the shared RequestAgent at a local address and installs a callback whose onError
 * only raises a flag, so a test can assert that the agent-level error hook stayed silent. Recorder
 * turns whatever reaches onSuccess or onFailure into one space-separated string that the tests
 * compare.
 */
package me.seven.support_request.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;

import io.reactivex.Flowable;
import me.seven.support_request.OnRequestCallback;
import me.seven.support_request.RequestAgent;
import me.seven.support_request.result.ResultInfo;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class BaseSubscriberTest {

    /**
     * JUnit builds a new test instance for each test method, so the flag starts false in every
     * test.
     */
    private boolean onErrorCalled = false;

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
                        return false;
                    }

                    @Override
                    public void onError(Context context, int errorCode, String errorMessage, String upError) {
                        onErrorCalled = true;
                    }
                });
    }

    @Test
    public void repliesReachOnlyTheSubclass() {
        Recorder recorder = new Recorder();
        // err 0 counts as success: items 7 and the timestamp string 42 reach onSuccess, giving the
        // result 0 ok 7 42.
        Flowable.just(ResponseBody.create(null, "{\"err\":0,\"msg\":\"ok\",\"items\":7,\"timestamp\":\"42\"}"))
                .subscribe(recorder);
        assertEquals("0 ok 7 42", recorder.result);

        recorder = new Recorder();
        // A nonzero err goes to onFailure with the reply's own code and msg, here 5 and bad.
        Flowable.just(ResponseBody.create(null, "{\"err\":5,\"msg\":\"bad\"}")).subscribe(recorder);
        assertEquals("5 bad", recorder.result);
        assertFalse(onErrorCalled);
    }

    @Test
    public void anExceptionInOnSuccessReachesTheCallerNotOnFailure() {
        Recorder recorder = new Recorder() {
            @Override
            protected void onSuccess(Object response, String msg) {
                throw new ClassCastException("items");
            }
        };
        try {
            // onNext is called directly so the thrown exception comes back to this call instead of
            // going into the Flowable's error path; result staying null shows onFailure never ran.
            recorder.onNext(ResponseBody.create(null, "{\"err\":0}"));
            fail();
        } catch (ClassCastException expected) {
            assertNull(recorder.result);
        }
    }

    @Test
    public void aWrappedFailureIsMappedOnItsDeepestCause() {
        SocketTimeoutException timeout = new SocketTimeoutException("timeout");
        timeout.initCause(new SocketException("Socket closed"));
        Recorder recorder = new Recorder();
        // The IOException wraps a timeout whose own cause is a SocketException, and the expected
        // 9998 comes from that innermost cause. Only the code is compared, since the message text
        // is not fixed here.
        Flowable.<ResponseBody>error(new IOException(timeout)).subscribe(recorder);
        assertEquals(9998, Integer.parseInt(recorder.result.split(" ")[0]));
        assertFalse(onErrorCalled);
    }

    static class Recorder extends BaseSubscriber<Object> {
        String result;

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void onSuccess(Object response, String msg) {
            // timestamp is the inherited field that BaseSubscriber fills from the reply before
            // calling onSuccess.
            result = "0 " + msg + " " + response + " " + timestamp;
        }

        @Override
        protected void onFailure(int code, String msg) {
            result = code + " " + msg;
        }
    }
}
