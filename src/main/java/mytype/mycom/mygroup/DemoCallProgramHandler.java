/*
 * Routes a callback request by its ability id. Ids that start with "invoke_" forward the request
 * data to the SDK API named by the rest of the id. "get_callback_data" looks up callback data that
 * was stored under the request's notify id. An unknown id, a nonzero invoke result, an empty
 * notify id or a failed lookup returns the JSON error body built by CommonUtils.getErrorResponse.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecCallbackSDK;
import com.tencent.wework.SpecSDK;

public class DemoCallProgramHandler implements UserLogicHandler {
    @Override
    public boolean isValidAblility(String abilityId) {
        // "invoke_" on its own also passes this check and leads to an empty API name.
        return abilityId.startsWith(TRANSMIT_SDK_PREFIX) || ABILITY_GET_CALLBACK_DATA.equals(abilityId);
    }

    @Override
    public String process(SpecCallbackSDK pSpecCb) {
        String abilityId = pSpecCb.GetAbilityId();

        if (!isValidAblility(abilityId)) {
            return CommonUtils.getErrorResponse("unknown abilityId: " + abilityId);
        }

        // For example, "invoke_foo" is forwarded as API "foo".
        if (abilityId.startsWith(TRANSMIT_SDK_PREFIX)) {
            //调用规范SDK接口
            String transmitApi = abilityId.substring(TRANSMIT_SDK_PREFIX.length());
            return transmitRequest(pSpecCb, transmitApi);
        } else if (ABILITY_GET_CALLBACK_DATA.equals(abilityId)) {
            //获取回调事件
            return getCallbackData(pSpecCb);
        } else {
            return CommonUtils.getErrorResponse("unknown abilityId: " + abilityId);
        }
    }

    private static final String TRANSMIT_SDK_PREFIX = "invoke_";
    private static final String ABILITY_GET_CALLBACK_DATA = "get_callback_data";

    private static String transmitRequest(SpecCallbackSDK pSpecCb, String strApiName) {
        SpecSDK sdk = new SpecSDK(pSpecCb);

        // The request body has to be set before Invoke, which sends it.
        sdk.SetRequest(pSpecCb.GetData());

        int nRet = sdk.Invoke(strApiName);
        if (nRet != 0) {
            return CommonUtils.getErrorResponse("invoke failed, ret = " + nRet + ", api name = " + strApiName);
        }

        // The SDK's response is returned to the caller as is, only after Invoke returned 0.
        return sdk.GetResponse();
    }

    private static String getCallbackData(SpecCallbackSDK pSpecCb) {
        //回调数据按notify_id保存在数据库中，此处通过notify_id查询回调数据
        String notifyId = pSpecCb.GetNotifyId();
        if (notifyId.isEmpty()) {
            return CommonUtils.getErrorResponse("notify_id is empty");
        }

        StringBuffer data = new StringBuffer();
        // The buffer is an output parameter, and its contents are read only when the result is
        // SUCCESS.
        DataBaseUtils.ErrorCode errCode = DataBaseUtils.getByNotifyId(notifyId, data);
        if (errCode != DataBaseUtils.ErrorCode.SUCCESS) {
            return CommonUtils.getErrorResponse("get data by notify_id failed, errorCode = " + errCode);
        }

        return data.toString();
    }
}
