/*
 * Pairs a list of integer business types with a rating tag content model; both fields stay null
 * until their setters run.
 */
package ctrip.android.imkit.viewmodel;

import java.util.ArrayList;

public class IMKitRatingInfoModel {
    private ArrayList<Integer> biztype;
    private IMKitRatingContentModel tags;

    public ArrayList<Integer> getBiztype() {
        return biztype;
    }

    public void setBiztype(ArrayList<Integer> biztype) {
        this.biztype = biztype;
    }

    public IMKitRatingContentModel getTags() {
        return tags;
    }

    public void setTags(IMKitRatingContentModel tags) {
        this.tags = tags;
    }
}
