package me.seven.support_request.result;

/**
 * Plain result holder filled by a parser; code 0 means success for JsonResultParser.
 */
public class ResultInfo {

    /*请求结果是否成功*/
    public boolean isSuccess;
    /*错误码*/
    public int code;
    /*错误信息*/
    public String msg;
    /*返回实体*/
    public Object items;

    public String timestamp;//接口返回的时间戳
}
