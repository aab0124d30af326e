/*
 * Handles every incoming callback the same way, whatever its ability id. It generates a notify id,
 * stores the callback data under that id, and calls SDK API "spec_notify_app" with {"notify_id":
 * "<id>"}. That lets the application pull the data later, as DemoCallProgramHandler's
 * get_callback_data does. Success is reported only when the notify response is JSON carrying
 * errcode 0.
 */
package mytype.mycom.mygroup;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONValidator;
import com.tencent.wework.SpecCallbackSDK;
import com.tencent.wework.SpecSDK;
import com.tencent.wework.SpecUtil;

public class DemoReceiveCallBackHandler implements UserLogicHandler {
    @Override
    public boolean isValidAblility(String abilityid) {
        return true;
    }

    @Override
    public String process(SpecCallbackSDK pSpecCb) {
        //demo功能：接收企业微信回调事件，保存后通知应用程序拉取
        return backendCallbackEvent(pSpecCb);
    }

    private static final String QW_BACKEND_ERRCODE_KEY = "errcode";

    private static String backendCallbackEvent(SpecCallbackSDK pSpecCb) {
        //生成notify_id
        String notifyId = SpecUtil.GenerateNotifyId();

        // The data is stored before the notify call, so a pull triggered by that call can find it.
        DataBaseUtils.ErrorCode errCode = DataBaseUtils.setNotifyData(notifyId, pSpecCb.GetData());
        if (errCode != DataBaseUtils.ErrorCode.SUCCESS) {
            return CommonUtils.getErrorResponse("notify data store failed, errorCode = " + errCode);
        }

        //通知应用程序拉取数据
        SpecSDK sdk = new SpecSDK(pSpecCb);
        String strNotifyReq = String.format("{\"notify_id\": \"%s\"}", notifyId);
        sdk.SetRequest(strNotifyReq);

        int nRet = sdk.Invoke("spec_notify_app");
        if (nRet != 0) {
            return CommonUtils.getErrorResponse("invoke failed, ret = " + nRet);
        }

        SpecUtil.WWSpecLogInfo("invoke spec notify app done", "notify id = " + notifyId);

        //处理响应包体
        String notifyRsp = sdk.GetResponse();
        // A response must parse as JSON and be non-empty, or it is reported as invalid together
        // with its raw text.
        if (!JSONValidator.from(notifyRsp).validate() || notifyRsp.isEmpty()) {
            return CommonUtils.getErrorResponse("notifyRsp is invalid, notifyRsp = " + notifyRsp);
        }

        JSONObject notifyJson = JSON.parseObject(notifyRsp);
        // A response without errcode counts as an error even if the SDK call itself returned 0.
        if (!notifyJson.containsKey(QW_BACKEND_ERRCODE_KEY)) {
            return CommonUtils.getErrorResponse("missing " + QW_BACKEND_ERRCODE_KEY + " in notifyRsp");
        }

        Integer errcode = notifyJson.getInteger(QW_BACKEND_ERRCODE_KEY);
        // Any nonzero errcode is passed back along with the response's errmsg field.
        if (errcode.intValue() != 0) {
            return CommonUtils.getErrorResponse("invoke spec notify app failed, "
                    + QW_BACKEND_ERRCODE_KEY + " = " + errcode
                    + ", errmsg = " + notifyJson.getString("errmsg"));
        }

        // The plain-text reply marks success; errors are JSON bodies instead.
        return "notify and store success";
    }
}
