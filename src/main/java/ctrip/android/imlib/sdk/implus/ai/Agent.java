/*
 * Describes a service agent with profile, gifts, photos and an ext block whose methods format the
 * positive rate and serve counts as display rows. Agent and its nested types implement
 * Serializable, so instances can go through Java serialization.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Agent implements Serializable{
    public String uid;
    public String nick;
    public String avatar;
    public int status;
    public List<GiftInfo> gifts;
    public List<PhotoInfo> photos;
    public List<String> images;
    public AgentExt ext;

    public static class AgentExt implements Serializable {
        public String positiveRate;
        public String serveCount;
        public String serveCountForMe;
        public String constellation;
        public String hometown;
        public String tags;
        public String hobby;
        public String isFavorite;

        /**
         * Turns a fraction string into a whole percentage rounded half up: "0.956" becomes 95.6
         * and then "96". An empty or null positiveRate gives "0".
         */
        public String getPositiveRateStr() {
            String result = "0";
            if (!TextUtils.isEmpty(positiveRate)) {
                double rateDouble = 1;
                try {
                    rateDouble = Double.valueOf(positiveRate) * 100;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                BigDecimal showRateNum = new BigDecimal(rateDouble);
                result = showRateNum.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
            }
            return result;
        }

        /**
         * Builds two or three rows. The positive-rate row, labelled 好评率 with unit "%", is added
         * only when positiveRate is non-empty, using the same rounding as getPositiveRateStr; for
         * example, "0.9" yields 90. The 服务人数 and 为我服务 count rows are always added, each falling
         * back to "0" when StringUtil.isEmptyInNull reports its value empty.
         */
        public List<AgentDetail> getDetails() {
            List<AgentDetail> list = new ArrayList<>();
            if (!TextUtils.isEmpty(positiveRate)) {
                double rateDouble = 1;
                try {
                    rateDouble = Double.valueOf(positiveRate) * 100;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                BigDecimal showRateNum = new BigDecimal(rateDouble);
                String rateStr = showRateNum.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
                list.add(new AgentDetail("好评率", rateStr, "%"));
            }
            list.add(new AgentDetail("服务人数", StringUtil.isEmptyInNull(serveCount) ? "0" : serveCount, "人"));
            list.add(new AgentDetail("为我服务", StringUtil.isEmptyInNull(serveCountForMe) ? "0" : serveCountForMe, "次"));
            return list;
        }
    }

    /**
     * A display row made of a label, its value and a unit suffix such as "%", "人" or "次".
     */
    public static class AgentDetail implements Serializable {
        public String name;
        public String data;
        public String identifier;

        public AgentDetail(String name, String data, String identifier) {
            this.name = name;
            this.data = data;
            this.identifier = identifier;
        }
    }
}
