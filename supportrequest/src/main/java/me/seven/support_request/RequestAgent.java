/*
 * Holds process-wide request settings in one lazily built instance: server and upload-server
 * addresses, a debug flag, normal and upload timeouts, the result parser and the app callback.
 * init and the debug, parser and callback setters return the agent so calls can be chained after
 * getIntance(); the two timeout setters return nothing. BaseSubscriber reads the parser and the
 * callback from here on every response.
 */
package me.seven.support_request;

import me.seven.support_request.parser.IResultParser;
import me.seven.support_request.parser.JsonResultParser;

public class RequestAgent {

    private IResultParser resultParser = null;

    /**
     * Stays null until set, and BaseSubscriber uses it with no null check on every failure path,
     * so it must be set before any request can fail.
     */
    private OnRequestCallback onRequestCallback = null;

    private String api_server = null;

    private String api_server_upload = null;

    private boolean is_debug = false;

    private int time_out = 15; /*默认请求超时*/

    /**
     * 60 * 3 is 180, twelve times the normal default of 15.
     */
    private int time_out_upload = 60 * 3; /*默认上传超时*/

    public RequestAgent init(String server, String uploadServer) {
        this.api_server = server;
        this.api_server_upload = uploadServer;
        return this;
    }

    public boolean is_debug() {
        return is_debug;
    }

    public RequestAgent setIs_debug(boolean is_debug) {
        this.is_debug = is_debug;
        return this;
    }

    public int getTime_out() {
        return time_out;
    }

    public void setTime_out(int time_out) {
        this.time_out = time_out;
    }

    public int getTime_out_upload() {
        return time_out_upload;
    }

    public void setTime_out_upload(int time_out_upload) {
        this.time_out_upload = time_out_upload;
    }

    public String getApi_server() {
        return api_server;
    }

    public String getApi_server_upload() {
        return api_server_upload;
    }

    /**
     * Creates a JsonResultParser on first use when none was set, so passing null to
     * setResultParser restores the default at the next get.
     */
    public IResultParser getResultParser() {
        if (null == resultParser) {
            resultParser = new JsonResultParser();
        }
        return resultParser;
    }

    public RequestAgent setResultParser(IResultParser resultParser) {
        this.resultParser = resultParser;
        return this;
    }

    public OnRequestCallback getOnRequestCallback() {
        return onRequestCallback;
    }

    public RequestAgent setOnRequestCallback(OnRequestCallback onRequestCallback) {
        this.onRequestCallback = onRequestCallback;
        return this;
    }

    /**
     * The JVM initializes INSTANCE only when getIntance first touches this holder, and class
     * initialization is thread-safe, so exactly one agent is built without any locking.
     */
    private static class SingletonHolder {
        static RequestAgent INSTANCE = new RequestAgent();
    }

    public static RequestAgent getIntance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that getIntance is the only way to obtain an agent.
     */
    private RequestAgent() {
    }

    private Object readResolve() {
        return getIntance();
    }
}
