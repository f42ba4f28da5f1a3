/*
 * Maps a JSON object response onto ResultInfo, accepting lowercase or capitalized keys for the
 * code and the message, with the lowercase key winning when both are present. A missing code stays
 * 0 and so counts as success, and items is copied only on success. Example: {"Err":2,"msg":"x"}
 * gives code 2, isSuccess false, msg x and items null.
 */
package me.seven.support_request.parser;

import com.alibaba.fastjson.JSONObject;

import me.seven.support_request.result.ResultInfo;

public class JsonResultParser implements IResultParser {

    private final int TYPE_SUCCESS = 0;

    @Override
    public ResultInfo parser(String result) {
        // Malformed JSON makes fastjson throw here, which BaseSubscriber reports as 9995.
        return parser(JSONObject.parseObject(result));
    }

    private ResultInfo parser(JSONObject jsonObject) {
        ResultInfo resultInfo = new ResultInfo();
        if (jsonObject.containsKey("err")) {
            resultInfo.code = jsonObject.getInteger("err");
        } else if (jsonObject.containsKey("Err")) {
            resultInfo.code = jsonObject.getInteger("Err");
        }

        resultInfo.isSuccess = (resultInfo.code == TYPE_SUCCESS);
        if (jsonObject.containsKey("msg")) {
            resultInfo.msg = jsonObject.getString("msg");
        } else if (jsonObject.containsKey("Msg")) {
            resultInfo.msg = jsonObject.getString("Msg");
        }

        if (resultInfo.isSuccess) {
            resultInfo.items = jsonObject.get("items");
        }

        if (jsonObject.containsKey("timestamp")) {
            resultInfo.timestamp = jsonObject.getString("timestamp");
        }

        return resultInfo;
    }
}
