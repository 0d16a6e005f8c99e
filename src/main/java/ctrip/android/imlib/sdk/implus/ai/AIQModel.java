/*
 * Holds one recommended question with its id, category, score and leaf flag, and compares models
 * by question text and id.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

// 相关推荐一级
public class AIQModel {
    public String questionStr;
    public String questionId;
    public String category;
    public String other;
    public boolean isleaf;
    public float score;
    public String action;
    public String relationGuid;

    @Override
    public boolean equals(Object o) {
        // Two models with the same questionStr and questionId are equal even if their score or
        // category differ; for null or any other type, Object's identity test applies and returns
        // false.
        if (o != null && o instanceof AIQModel) {
            AIQModel other = (AIQModel) o;
            return TextUtils.equals(other.questionStr, this.questionStr)
                    && TextUtils.equals(other.questionId, this.questionId);
        }
        return super.equals(o);
    }
}
