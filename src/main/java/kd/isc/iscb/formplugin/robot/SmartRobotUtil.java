/*
 * Turns a reply map from the AI prompt service into display text: the model's answer on success,
 * otherwise the service's error message.
 */
package kd.isc.iscb.formplugin.robot;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class SmartRobotUtil {

    public static String formatAiResp(Map<String,Object> resp){
        // Success requires errCode to equal the string "0"; any other value, including a
        // non-string zero, takes the error branch and returns errMsg.
        if ("0".equals(resp.get("errCode"))){
            Map<String,Object> aiData = (Map<String, Object>)resp.get("data");
            Object llmValue = aiData.get("llmValue");
            return D.s(llmValue);
        }else{
            return D.s(resp.get("errMsg"));
        }

    }
}
