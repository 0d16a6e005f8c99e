/*
 * Builds the data model for an FAQ card from JSON in three shapes and serves it through the
 * ChatFaqImp getters. Each parser fills questionList and then strips out entries whose action is
 * order or toman, turning them into button flags. The common parser also moves menu-category
 * entries into menuList. Page count and view height are computed only after that filtering, so
 * they count just the questions that remain. setCurrentQ and getCachedQList share cacheQList,
 * which maps a question's text followed by its id to the question list shown under it.
 */
package ctrip.android.imkit.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatQAFakeModel  implements ChatFaqImp{
    public String aiToken;
    public String thirdPartyToken;
    public String title = "";

    public boolean showAgentTransferButton = false;
    public boolean showAskMoreButton;
    public boolean showOrderButton = false;

    /**
     * Questions shown as the paged list, after button and menu entries have been removed.
     */
    public List<AIQModel> questionList;

    /**
     * Menu-category entries split out of questionList. Only parseCommonJson fills this list.
     */
    public List<AIQModel> menuList;
    /**
     * Number of pages of 8 questions each. It stays 1 when no question list is parsed.
     */
    public int pageNum = 1;
    /**
     * Pixel height of the question view, derived from the row-height and spacing dimensions.
     */
    public int qaViewHeight;
    public AIQModel currentQ;
    /**
     * Created on the first setCurrentQ call. The key is questionStr followed by questionId, built
     * the same way in both methods.
     */
    public Map<String, List<AIQModel>> cacheQList;

    public List<AIQModel> categoryList;
    /**
     * The page of the question list being shown, and whether the card belongs to a newly
     * received message (false once it is bound again from the cache).
     */
    public int currentRefreshPage;
    public boolean nesMsg = true;
    /**
     * Makes q current and stores currentMenu as the visible list, caching it under q's key. A
     * later call with the same key replaces the cached list. Nothing changes when either argument
     * is null.
     */
    public void  setCurrentQ(AIQModel q, List<AIQModel> currentMenu){
        if (q == null || currentMenu == null || currentMenu == null) return;
        String qKey = q.questionStr + q.questionId;
        if(TextUtils.isEmpty(qKey)) return;
        this.currentQ = q;
        this.questionList = currentMenu;
        if (cacheQList == null) {
            cacheQList = new HashMap<>();
        }
        cacheQList.put(qKey,  questionList);
    }

    /**
     * Returns the list setCurrentQ stored for the same key. Returns null when no cache exists yet
     * or q was never stored.
     */
    public List<AIQModel> getCachedQList(AIQModel q) {
        if (cacheQList == null || q == null) return null;
        String qKey = q.questionStr + q.questionId;
        if(TextUtils.isEmpty(qKey)) return null;
        return cacheQList.get(qKey);
    }


    @Override
    public String getAIToken() {
        return aiToken;
    }

    @Override
    public String getTPToken() {
        return thirdPartyToken;
    }


    /**
     * fastjson maps JSON fields onto the public fields by name, and title is then taken from
     * answer. Button entries are removed before the first category is made current, so the list
     * cached under that category already lacks them. No menu split or height is computed here.
     */
    public static ChatQAFakeModel parseEBKJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        ChatQAFakeModel fakeModel = JSONObject.parseObject(jsonObject.toString(), ChatQAFakeModel.class);
        fakeModel.title = jsonObject.getString("answer");
        parseExtraButtons(fakeModel);
        if (fakeModel.categoryList != null && fakeModel.categoryList.size()>0) {
            AIQModel firstCategory = fakeModel.categoryList.get(0);
            fakeModel.setCurrentQ(firstCategory,  fakeModel.questionList);
        }
        return fakeModel;
    }

    /**
     * The order matters. Button entries and then menu entries are removed before calculateVPHeight
     * counts what is left.
     */
    public static ChatQAFakeModel parseCommonJson(Context context, JSONObject jsonObject) {
        ChatQAFakeModel model = JSONObject.parseObject(jsonObject.toString(), ChatQAFakeModel.class);
        model.title = jsonObject.getString("answer");
        parseExtraButtons(model);
        calculateMenuList(model);
        calculateVPHeight(context, model);
        return model;
    }


    /**
     * Reads only the question texts from menuList into questionList. When that array is absent or
     * empty, questionList stays null, no buttons or height are computed, and pageNum keeps its
     * default of 1.
     */
    public static ChatQAFakeModel parseTourJson(Context context, JSONObject jsonObject) {
        if (jsonObject == null) return null;
        ChatQAFakeModel faqModel = new ChatQAFakeModel();
        faqModel.title = jsonObject.getString("answer");

        JSONArray array = jsonObject.getJSONArray("menuList");
        if (array != null && array.size() > 0) {
            faqModel.questionList = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject subJson =array.getJSONObject(i);
                if (subJson != null) {
                    AIQModel question = new AIQModel();
                    question.questionStr = subJson.getString("question");
                    faqModel.questionList.add(question);

                }
            }

            parseExtraButtons(faqModel);
            calculateVPHeight(context, faqModel);
        }

        return faqModel;
    }


    /**
     * A page holds 8 questions in 4 rows of 2. pageNum is the ceiling of size/8; for example, 17
     * questions give 2 + 1 = 3 pages. The default height is one full page: 4 row heights plus 3
     * gaps.
     */
    private static void calculateVPHeight(Context context, ChatQAFakeModel faqModel) {

        if (faqModel != null && faqModel.questionList != null && faqModel.questionList.size() > 0) {
            int s = faqModel.questionList.size()/8;
            int m = faqModel.questionList.size()/8;
            faqModel.pageNum = m + (faqModel.questionList.size() % 8 == 0 ? 0 : 1);
            int height = 4 * context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) + 3 * context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing);
            faqModel.qaViewHeight = height;
            // With fewer than 8 questions the row count is ceil(size/2). For example, 5 questions
            // give 5/2 + 5%2 = 3 rows, so the height is 3 row heights plus 2 gaps.
            if(s < 1) {
                // 只有一页, 需要计算一页显示几行留出高度
                int lineNum = faqModel.questionList.size() % 8 / 2 + faqModel.questionList.size() % 2;
                int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) * lineNum;
                faqModel.qaViewHeight = lineHeight + context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing) * (lineNum - 1);
            }
        }
    }

    /**
     * Entries whose action is order or toman set the matching flag and leave the list, so they
     * appear as buttons. They are collected first and removed after the loop, so the list is not
     * changed while it is being iterated.
     */
    private static void parseExtraButtons(ChatQAFakeModel model) {
        if (model == null || Utils.emptyList(model.questionList)) {return;}

        List<AIQModel> buttonList = new ArrayList<>();
        for (AIQModel question : model.questionList) {
            if (question != null)  {
                if(TextUtils.equals(question.action, "order")) {
                    model.showOrderButton = true;
                    buttonList.add(question);
                } else if(TextUtils.equals(question.action, "toman")) {
                    model.showAgentTransferButton = true;
                    buttonList.add(question);
                }
            }
        }
        if (Utils.notEmptyList(buttonList)) {
            model.questionList.removeAll(buttonList);
        }
    }

    /**
     * Moves menu-category entries from questionList to menuList and keeps their order. The scan
     * stops at the first null entry, so any menu entries after it stay in questionList.
     */
    private static void calculateMenuList(ChatQAFakeModel model) {
        if (model == null || Utils.emptyList(model.questionList)) {return;}

        model.menuList = new ArrayList<>();
        for (AIQModel question : model.questionList) {
            if (question != null)  {
                if(TextUtils.equals(question.category, "menu")) {
                    model.menuList.add(question);
                }
            } else {
                break;
            }
        }
        model.questionList.removeAll(model.menuList);
    }

    /**
     * Builds six sample entries whose text and id are the first 1 to 6 characters of a fixed
     * string.
     */
    private static List<AIQModel> makeFakeTags() {
        List<AIQModel> list = new ArrayList<>();
        String src = "测试测试测试测试测试";
        for (int i=0; i<6; i++) {
            AIQModel q = new AIQModel();
            q.questionStr = src.substring(0, i+1);
            q.questionId = q.questionStr;
            list.add(q);
        }
        return list;
    }

    /**
     * Builds six sample entries with texts key0 through key5 and no id.
     */
    public static List<AIQModel> makeFakeQ(String key) {
        List<AIQModel> list = new ArrayList<>();
        for (int i=0; i<6; i++) {
            AIQModel q = new AIQModel();
            q.questionStr = key + i;
            list.add(q);
        }
        return list;
    }


    public void setCurrentRefreshPage(int currentRefreshPage) {
        this.currentRefreshPage = currentRefreshPage;
    }

    public void setNesMsg(boolean nesMsg) {
        this.nesMsg = nesMsg;
    }

    @Override
    public List<AIQModel> getQuestionList() {
        return this.questionList;
    }

    @Override
    public List<AIQModel> getMenuList() {
        return this.menuList;
    }

    @Override
    public int getQuestionPageNum() {
        return pageNum;
    }

    @Override
    public int getQaViewHeight() {
        return qaViewHeight;
    }

    @Override
    public boolean showAgentTransferButton() {
        return showAgentTransferButton;
    }

    @Override
    public boolean showAskMoreButton() {
        return showAskMoreButton;
    }

    @Override
    public boolean showOrderButton() {
        return showOrderButton;
    }
}
