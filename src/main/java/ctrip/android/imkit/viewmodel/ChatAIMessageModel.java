/*
 * Converts the richlist array of an AI answer, read with fastjson, into AIItemModel entries. Each
 * entry carries text, link, text type, action code and an optional list of suggested questions.
 * For each question list it also works out how many eight-question pages are needed. It also works
 * out how tall the question panel should be in pixels, using dimension resources from the given
 * Context. All of this happens in the static parseJson.
 */
package ctrip.android.imkit.viewmodel;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能问答消息
 * <p>
 * {"richlist":[{"textType":0,"text":"下面是您想找的问题，
 * 给您推荐以下服务入口：","link":"","ext":{"actionCode":"RELEATEDQUESTIONLIST"}},{"textType":0,"text":"您要了解哪些服务？","link":"","ext":{"actionCode":"GUESTQUESTIONLIST","questions":[
 * {"guid":"ETSB.9acee8ac-b670-4877-9b77-ef00b186ac56","qName":"如何修改订单？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.9acee8ac-b670-4877-9b77-ef00b186ac56","qPageUrl":"","qQuery":""},
 * {"guid":"ETSB.d80d4bdc-5973-44fb-97f5-e5376b2730bc","qName":"如何查询订单？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.d80d4bdc-5973-44fb-97f5-e5376b2730bc","qPageUrl":"","qQuery":""},
 * {"guid":"ETSB.3f809191-2a86-4ab0-9a92-ad39c60ee1ac","qName":"如何取消机票订单？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.3f809191-2a86-4ab0-9a92-ad39c60ee1ac","qPageUrl":"","qQuery":""},
 * {"guid":"ETSB.08ac2a3f-87fc-4bf8-a5b9-8b3e2ca32147","qName":"攻略社区如何使用？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.08ac2a3f-87fc-4bf8-a5b9-8b3e2ca32147","qPageUrl":"","qQuery":""},
 * {"guid":"ETSB.f136fbae-2f03-4a75-9b8d-3c9a9f20e4a9","qName":"如何取消酒店预订？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.f136fbae-2f03-4a75-9b8d-3c9a9f20e4a9","qPageUrl":"","qQuery":""},
 * {"guid":"ETSB.245d1160-0d01-4325-8a6d-0b9173627c08","qName":"如何查询实时机票？","pQueryGUID":"","pQuery":"","pName":"","qValue":"ETSB.245d1160-0d01-4325-8a6d-0b9173627c08","qPageUrl":"","qQuery":""}],
 * "tTitle":"再去了解一下哪些问题？\n","relationGuid":"ETSB.70e0d993-9fbe-49f2-906c-c4bf10cc145f"}}]}
 * </p>
 */

public class ChatAIMessageModel {
    public List<AIItemModel> items;

    /**
     * Returns null when json is null or richlist is missing or empty. Otherwise it returns a list,
     * which may be empty when no entry has a textType key.
     */
    public static List<AIItemModel> parseJson(Context context, JSONObject json) {
        List<AIItemModel> list = null;
        if (json == null) {
            return list;
        }

        JSONArray richJSONArray = json.getJSONArray("richlist");
        if (richJSONArray == null || richJSONArray.size() <= 0) {
            return list;
        }

        list = new ArrayList<>();
        for (int i = 0; i < richJSONArray.size(); i++) {
            JSONObject richJSONObject = richJSONArray.getJSONObject(i);
            // Entries without a textType key are dropped, so the result can be shorter than
            // richlist.
            if (richJSONObject == null || !richJSONObject.containsKey("textType")) {
                continue;
            }

            AIItemModel aiItemModel = new AIItemModel();
            aiItemModel.textType = richJSONObject.getIntValue("textType");
            aiItemModel.text = richJSONObject.getString("text");
            aiItemModel.link = richJSONObject.getString("link");
            JSONObject ext = richJSONObject.getJSONObject("ext");
            if (ext != null) {
                aiItemModel.actionCode = ext.getString("actionCode");
                JSONArray questionsArray = ext.getJSONArray("questions");
                if (questionsArray != null && questionsArray.size() > 0) {
                    aiItemModel.questions = new ArrayList<>();
                    for (int j = 0; j < questionsArray.size(); j++) {
                        JSONObject questionObject = questionsArray.getJSONObject(j);
                        // Null question entries are skipped. qName goes to questionStr and qValue
                        // to relationGuid, and every parsed question is marked as a leaf.
                        if(questionObject == null)continue;
                        AIQModel question = new AIQModel();
                        question.questionStr = questionObject.getString("qName");
                        question.relationGuid = questionObject.getString("qValue");
                        question.isleaf = true;
                        aiItemModel.questions.add(question);
                    }
                    // True only when at least one question object was non-null, since the list was
                    // created before the loop.
                    if(aiItemModel.questions!=null&&aiItemModel.questions.size()>0) {
                        // Calculate the estimated height of question list (8 questions per page)
                        int line = aiItemModel.questions.size() / 8;
                        // The page count is the size divided by eight, rounded up: 10 questions
                        // give 1 + 1 = 2 pages, and 8 give exactly 1.
                        aiItemModel.qPageNum = aiItemModel.questions.size() / 8 + (aiItemModel.questions.size() % 8 == 0 ? 0 : 1);
                        // Full page: 4 rows with 3 spacings between them
                        aiItemModel.qViewHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) * 4 + context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing) * (4 - 1);
                        // When the total number is less than 8 items, two items per row
                        if (line < 1) {
                            // Rows for fewer than eight questions, two per row rounded up: 5 gives
                            // 5 / 2 + 5 % 2 = 2 + 1 = 3 rows, and 4 gives 2 rows.
                            line = aiItemModel.questions.size() % 8 / 2 + aiItemModel.questions.size() % 2;
                            aiItemModel.qViewHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) * line;
                            // Add the height of the interval
                            aiItemModel.qViewHeight = aiItemModel.qViewHeight + context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing) * (line - 1);
                        }
                    }
                }
            }

            list.add(aiItemModel);
        }
        return list;
    }

    /**
     * One rich-text entry of the answer. textType keeps -1 only if never parsed, and qViewHeight
     * and qPageNum stay 0 when there are no questions.
     */
    public static class AIItemModel {
        public String text;
        public String link;
        public int textType = -1;
        public String actionCode;
        // Question list
        public List<AIQModel> questions;
        //Estimated height of question panel
        public int qViewHeight;
        //Number of question pages
        public int qPageNum;
    }

}
