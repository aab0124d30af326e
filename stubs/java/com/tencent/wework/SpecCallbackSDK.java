package com.tencent.wework;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the platform's Spec SDK callback parser, which cannot be had here.
 * The callback body is read as a plain JSON object, for example
 * {"corpid":"ww1","agentid":1000002,"call_type":1,"is_async":false,"job_info":"",
 *  "ability_id":"get_callback_data","notify_id":"...","data":"..."}.
 */
public class SpecCallbackSDK {
    public SpecCallbackSDK(String method, Map<String, String> headers, String body) {
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
        JSONObject parsed = parseObjectOrNull(body);
        this.json = parsed == null ? new JSONObject() : parsed;
        this.ok = "POST".equals(method) && parsed != null && parsed.get("call_type") instanceof Number;
    }

    public boolean IsOk() { return ok; }

    public String GetCorpId() { return GetString("corpid"); }

    public long GetAgentId() { return json.getLongValue("agentid"); }

    public long GetCallType() { return json.getLongValue("call_type"); }

    public boolean GetIsAsync() { return json.getBooleanValue("is_async"); }

    public String GetJobInfo() { return GetString("job_info"); }

    public String GetAbilityId() { return GetString("ability_id"); }

    public String GetNotifyId() { return GetString("notify_id"); }

    /** An object or array reads as its JSON text. */
    public String GetData() { return GetString("data"); }

    /** The content becomes the body unchanged; the request's ww-req-id goes back with it. */
    public void BuildResponseHeaderBody(String content) {
        responseHeaders = new HashMap<>();
        responseHeaders.put("Content-Type", "application/json; charset=utf-8");
        String reqId = headers.get("ww-req-id");
        if (reqId != null) {
            responseHeaders.put("ww-req-id", reqId);
        }
        responseBody = content;
    }

    public Map<String, String> GetResponseHeaders() { return responseHeaders; }

    public String GetResponseBody() { return responseBody; }

    /** The text as a JSON object, or null when it is not one. */
    static JSONObject parseObjectOrNull(String text) {
        try {
            return JSON.parseObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private String GetString(String key) {
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    private final Map<String, String> headers;
    private final JSONObject json;
    private final boolean ok;
    private Map<String, String> responseHeaders = new HashMap<>();
    private String responseBody = "";
}
