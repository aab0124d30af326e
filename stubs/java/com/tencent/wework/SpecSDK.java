package com.tencent.wework;

import com.alibaba.fastjson2.JSONObject;

/**
 * Stand-in for the platform's Spec SDK API gateway, which cannot be had here. Nothing is sent
 * over the network: Invoke answers with what reached it, the api name and the request object.
 */
public class SpecSDK {
    /** The platform addresses the gateway call with the callback's corp and app; the stand-in needs neither. */
    public SpecSDK(SpecCallbackSDK callback) {
    }

    public void SetRequest(String request) {
        this.request = request;
    }

    public int Invoke(String apiName) {
        if (apiName == null || apiName.isEmpty()) {
            return ERR_EMPTY_API;
        }
        JSONObject requestJson = SpecCallbackSDK.parseObjectOrNull(request);
        if (requestJson == null) {
            return ERR_INVALID_REQUEST;
        }
        JSONObject answer = new JSONObject();
        answer.put("errcode", 0);
        answer.put("errmsg", "ok");
        answer.put("api_name", apiName);
        answer.put("request", requestJson);
        response = answer.toJSONString();
        return 0;
    }

    public String GetResponse() {
        return response;
    }

    private static final int ERR_EMPTY_API = -1;
    private static final int ERR_INVALID_REQUEST = -2;

    private String request = "";
    private String response = "";
}
