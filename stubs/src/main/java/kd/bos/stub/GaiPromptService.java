// Stand-in for the host platform: the AI prompt service (reached through DispatchServiceHelper.invokeBizService("ai", "gai", ...)).
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Answers from the request instead of a language model: the enabled gai_prompt's name, the turn
 * of the chat session, the user text and the variables.
 */
public class GaiPromptService {
    private static final Map<String, Integer> TURNS = new ConcurrentHashMap<>();

    public Map<String, Object> syncCall(long promptId, String text, Map<String, String> vars) {
        return answer(loadPrompt(promptId), promptId, "", text, vars);
    }

    public Map<String, Object> syncCallUseHistoryMsg(String sessionId, long promptId, String text, Map<String, String> vars) {
        DynamicObject prompt = loadPrompt(promptId);
        String turn = prompt == null ? "" : "（第" + TURNS.merge(String.valueOf(sessionId), 1, Integer::sum) + "轮）";
        return answer(prompt, promptId, turn, text, vars);
    }

    private static Map<String, Object> answer(DynamicObject prompt, long promptId, String turn, String text, Map<String, String> vars) {
        Map<String, Object> resp = new HashMap<>();
        if (prompt == null) {
            resp.put("errCode", "1");
            resp.put("errMsg", "提示词(id=" + promptId + ")不存在或未启用。");
            return resp;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", prompt.getString("name") + turn + "：" + text + "\n变量："
                + JSON.toJSONString(vars == null ? null : new TreeMap<>(vars)));
        resp.put("errCode", "0");
        resp.put("data", data);
        return resp;
    }

    private static DynamicObject loadPrompt(long promptId) {
        QFilter filter = new QFilter("id", "=", promptId).and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingle("gai_prompt", "id,name", new QFilter[]{filter});
    }
}
