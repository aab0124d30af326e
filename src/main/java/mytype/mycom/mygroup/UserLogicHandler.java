/*
 * Contract for callback logic: ability check, then response content.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecCallbackSDK;

/**
 * 回调的具体业务逻辑处理接口，具体回调继承于此接口
 */
public interface UserLogicHandler {
    boolean isValidAblility(String abilityId);
    String process(SpecCallbackSDK req);
}
