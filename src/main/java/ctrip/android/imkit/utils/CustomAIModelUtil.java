/*
 * Turns order JSON into AIOrderInfo lists and command buttons into menu actions, picks one chat
 * participant (master agent, exclusive agent or bot) from either SDK Member lists or IMGroupMember
 * rows, and fills agent tag and detail views. The Member and IMGroupMember pickers come in pairs
 * that apply the same selection, one reading uid and rolesv2, the other getUserId() and
 * getUserRole(). The agent pickers compare each uid against the logged-in account from
 * IMLoginService so the current user is not chosen. getUidForFakeFAQ chains these pickers, trying
 * the passed member list first and then members read from CTChatGroupMemberDbStore.
 */
package ctrip.android.imkit.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.customai.OrderDetailCommandModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.imlib.sdk.implus.ai.Agent;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAIModelUtil {
    /**
     * Parses the text as a JSON array and delegates to the JSONArray overload; a malformed string
     * yields null rather than an empty list, so callers must null-check.
     */
    public static List<AIOrderInfo> json2NetStartOrderModelList(String jsonStr, long exceptOrderId) {
        List<AIOrderInfo> orderList = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            orderList = json2NetStartOrderModelList(jsonArray, exceptOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderList;
    }

    /**
     * Builds one AIOrderInfo per array element, skipping elements whose id equals exceptOrderId.
     * The id is read from "orderId", else "orderID", else stays 0, so with exceptOrderId 0 every
     * element lacking both keys is dropped. An element that is not an object throws JSONException,
     * which discards the whole list and returns null.
     */
    public static List<AIOrderInfo>  json2NetStartOrderModelList(JSONArray orders, long exceptOrderId) {
        List<AIOrderInfo> orderList = null;
        try {
            int length = orders.length();
            orderList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject object = orders.getJSONObject(i);
                long orderId = 0;
                if (object.has("orderId")) {
                    orderId = object.optLong("orderId");
                } else if (object.has("orderID")) {
                    orderId = object.optLong("orderID");
                }
                if (orderId != exceptOrderId) {
                    // optString gives an empty string for an absent key, so each text field of the
                    // built order is non-null.
                    String title = object.optString("title");
                    String desp1 = object.optString("desp1");
                    String desp2 = object.optString("desp2");
                    String price = object.optString("price");
                    String extInfo = object.optString("extInfo");
                    String msgInfo = object.optString("msgInfo");
                    String status = object.optString("status");
                    AIOrderInfo order = new AIOrderInfo();
                    // The numeric id is stored as text, e.g. 12345 becomes "12345", and an element
                    // with no id key becomes "0".
                    order.orderID = String.valueOf(orderId);
                    order.title = title;
                    order.desp1 = desp1;
                    order.desp2 = desp2;
                    order.status = status;
                    order.price = price;
                    order.extInfo = extInfo;
                    order.msgInfo = msgInfo;
                    orderList.add(order);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            orderList = null;
        }
        return orderList;
    }

    /**
     * Copies title and args of each non-null button into a new ActionOrder.Action. Returns null
     * for a null or empty input, but an empty list when every entry is null.
     */
    public static List<ActionOrder.Action> changeLeftActionModel(List<OrderDetailCommandModel> buttons) {
        List<ActionOrder.Action> leftBottomActions = null;
        if (buttons != null && buttons.size() > 0) {
            leftBottomActions = new ArrayList<>();
            for (OrderDetailCommandModel button : buttons) {
                if (button == null) {
                    continue;
                }
                ActionOrder.Action action = new ActionOrder.Action();
                action.title = button.title;
                action.args = button.args;
                leftBottomActions.add(action);
            }
        }
        return leftBottomActions;

    }

    /**
     * Shorthand for getMasterAgent with common agents allowed as a fallback.
     */
    public static IMGroupMember getAgent(List<IMGroupMember> members) {
        return getMasterAgent(members, true);
    }
    /**
     * Shorthand for getMasterFromMembers with common agents allowed as a fallback.
     */
    public static Member getAgentFromMembers(List<Member> members) {
        return getMasterFromMembers(members, true);
    }

    /**
     * Skips null members and the logged-in account, compared ignoring case. Returns the first
     * master agent at once; otherwise, when objectAgentFlag is set, the last common agent seen,
     * else null. E.g. [common A, common B] gives B, and [common A, master M] gives M.
     */
    public static Member getMasterFromMembers(List<Member> members, boolean objectAgentFlag) {
        Member masterMember = null;
        if (members != null && members.size() > 0) {
            String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
            for (Member member : members) {
                if (member == null) {
                    continue;
                }
                String uid = member.uid;
                if (!StringUtil.equalsIgnoreCase(uid, currentAccount)) {
                    if (UserRoleV2Util.isMasterAgent(member.rolesv2)) {
                        masterMember = member;
                        return masterMember;
                    } else {
                        if (objectAgentFlag) {
                            if (UserRoleV2Util.isCommonAgent(member.rolesv2)) {
                                masterMember = member;
                            }
                        }
                    }
                }
            }
        }
        return masterMember;
    }

    /**
     * Same selection as getMasterFromMembers, applied to IMGroupMember rows through getUserId and
     * getUserRole.
     */
    public static IMGroupMember getMasterAgent(List<IMGroupMember> members, boolean objectAgentFlag) {
        IMGroupMember masterMember = null;
        if (members != null && members.size() > 0) {
            String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
            for (IMGroupMember member : members) {
                if (member == null) {
                    continue;
                }
                String uid = member.getUserId();
                if (!StringUtil.equalsIgnoreCase(uid, currentAccount)) {
                    if (UserRoleV2Util.isMasterAgent(member.getUserRole())) {
                        masterMember = member;
                        return masterMember;
                    } else {
                        if (objectAgentFlag) {
                            if (UserRoleV2Util.isCommonAgent(member.getUserRole())) {
                                masterMember = member;
                            }
                        }
                    }
                }
            }
        }
        return masterMember;
    }

    /**
     * Returns the first exclusive agent that is not the logged-in account, or null; unlike the
     * master pickers there is no fallback role.
     */
    public static IMGroupMember getExclusiveAgent(List<IMGroupMember> members) {
        IMGroupMember exclusiveAgent = null;
        if (members != null && members.size() > 0) {
            String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
            for (IMGroupMember member : members) {
                if (member == null) {
                    continue;
                }
                if (UserRoleV2Util.isExclusiveAgent(member.getUserRole())) {
                    String uid = member.getUserId();
                    if (!StringUtil.equalsIgnoreCase(uid, currentAccount)) {
                        exclusiveAgent = member;
                        return exclusiveAgent;
                    }
                }
            }
        }
        return exclusiveAgent;
    }

    /**
     * Member-list twin of getExclusiveAgent, reading rolesv2 and uid instead of the getters.
     */
    public static Member getExclusiveFromMembers(List<Member> members) {
        Member exclusiveAgent = null;
        if (members != null && members.size() > 0) {
            String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
            for (Member member : members) {
                if (member == null) {
                    continue;
                }
                if (UserRoleV2Util.isExclusiveAgent(member.rolesv2)) {
                    String uid = member.uid;
                    if (!StringUtil.equalsIgnoreCase(uid, currentAccount)) {
                        exclusiveAgent = member;
                        return exclusiveAgent;
                    }
                }
            }
        }
        return exclusiveAgent;
    }

    /**
     * Returns the first member that looks like a bot, with no preference for "_imbot" ids.
     */
    public static IMGroupMember getRobot(List<IMGroupMember> members) {
        return getRobot(members, false);
    }

    /**
     * Bots are recognised from uid and role together, and the current account is not excluded.
     * With isStartWithImbot, the first bot whose lower-cased uid starts with "_imbot" wins; e.g.
     * for bots [bot1, _IMBOT2, bot3] the result is _IMBOT2, and for [bot1, bot3] it is bot3.
     */
    public static IMGroupMember getRobot(List<IMGroupMember> members, boolean isStartWithImbot) {
        IMGroupMember robot = null;
        if (members != null && members.size() > 0) {
            for (IMGroupMember member : members) {
                // Members with an empty uid are skipped, which also keeps the toLowerCase call
                // below from receiving null.
                if (member == null || TextUtils.isEmpty(member.getUserId())) {
                    continue;
                }
                if (UserRoleV2Util.isMaybeBot(member.getUserId(), member.getUserRole())) {
                    if (!isStartWithImbot) {
                        robot = member;
                        return robot;
                    } else {
                        // the last bot found is kept as fallback when none starts with "_imbot"
                        robot = member;
                        if (member.getUserId().toLowerCase().startsWith("_imbot")) {
                            return robot;
                        }
                    }
                }
            }
        }
        return robot;
    }

    /**
     * Returns the first Member that looks like a bot, with no preference for "_imbot" ids.
     */
    public static Member getRobotForMembers(List<Member> members) {
        return getRobotForMembers(members, false);
    }

    /**
     * Member-list twin of getRobot(List, boolean), reading uid and rolesv2 directly.
     */
    public static Member getRobotForMembers(List<Member> members, boolean isStartWithImbot) {
        Member robot = null;
        if (members != null && members.size() > 0) {
            for (Member member : members) {
                if (member == null || TextUtils.isEmpty(member.uid)) {
                    continue;
                }
                if (UserRoleV2Util.isMaybeBot(member.uid, member.rolesv2)) {
                    if (!isStartWithImbot) {
                        robot = member;
                        return robot;
                    } else {
                        // the last bot found is kept as fallback when none starts with "_imbot"
                        robot = member;
                        if (member.uid.toLowerCase().startsWith("_imbot")) {
                            return robot;
                        }
                    }
                }
            }
        }
        return robot;
    }

    /**
     * Splits agentExt.tags on commas and adds one single-line tag view per piece, e.g. "fast,kind"
     * gives two tags with a 4dp gap before the second. split drops trailing empty pieces, but an
     * empty middle piece as in "a,,b" still yields an empty tag. This method only ever hides
     * tagLin, so making it visible again is up to the caller; isSpecialStyle swaps the tag
     * background drawable and sets white text.
     */
    public static void addAgentTags(LayoutInflater inflater, LinearLayout tagLin, Agent.AgentExt agentExt, boolean isSpecialStyle) {
        if (agentExt == null || TextUtils.isEmpty(agentExt.tags)) {
            tagLin.setVisibility(View.GONE);
            return;
        }
        String strTags = agentExt.tags;
        List<String> tagList = Arrays.asList(strTags.split(","));
        if (inflater != null && tagList != null && tagList.size() > 0  && tagLin != null) {
            // Old tags are removed first, so repeated calls on the same container do not pile up
            // views.
            tagLin.removeAllViews();
            int count = tagList.size();
            for (int i = 0; i< count; i++) {
                String tag = tagList.get(i);
                IMTextView tagTv = (IMTextView) inflater.inflate(R.layout.imkit_item_exclusive_agent_tag, null);
                if (isSpecialStyle) {
                    tagTv.setBackgroundResource(R.drawable.imkit_exclusive_agent_tag_white_bg);
                    tagTv.setTextColor(Color.WHITE);
                }
                tagTv.setSingleLine();
                tagTv.setText(tag);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0) {
                    lp.leftMargin = DensityUtils.dp2px(tagTv.getContext(), 4);
                }
                tagLin.addView(tagTv, lp);
            }
        } else {
            tagLin.setVisibility(View.GONE);
        }
    }

    /**
     * Fills detailContainer with one view per AgentDetail. type 0 uses the normal layout with data
     * and identifier joined in one text and 5dp spacing; any other type uses the suggest layout
     * with them in separate views and 30dp spacing, and type 2 also enlarges the data text to
     * 26dp. An empty details list leaves the container emptied but not hidden.
     */
    public static void addAgentDetails(LayoutInflater inflater, LinearLayout detailContainer, Agent.AgentExt agentExt, int type) {
        if (agentExt == null) {
            detailContainer.setVisibility(View.GONE);
            return;
        }
        List<Agent.AgentDetail> details = agentExt.getDetails();
        if (inflater != null && details != null && detailContainer != null) {
            detailContainer.removeAllViews();
            int count = details.size();
            for (int i = 0;i < count;i++) {
                Agent.AgentDetail detail = details.get(i);
                int middleLineMargin;
                View detailItem;
                if (type != 0) {
                    detailItem = inflater.inflate(R.layout.imkit_item_exclusive_agent_suggest_detail, null);
                    ((IMTextView) detailItem.findViewById(R.id.detail_data)).setText(detail.data);
                    ((IMTextView) detailItem.findViewById(R.id.detail_identifier)).setText(detail.identifier);
                    if (type == 2) {
                        ((IMTextView) detailItem.findViewById(R.id.detail_data)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                    }
                    middleLineMargin = DensityUtils.dp2px(detailItem.getContext(), 30);
                } else {
                    detailItem = inflater.inflate(R.layout.imkit_item_exclusive_agent_normal_detail, null);
                    ((IMTextView) detailItem.findViewById(R.id.detail_data)).setText(detail.data + detail.identifier);
                    middleLineMargin = DensityUtils.dp2px(detailItem.getContext(), 5);
                }
                String name = detail.name;
                ((IMTextView) detailItem.findViewById(R.id.detail_name)).setText(name);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Spacing rule: the first item gets a right margin, every later item is preceded
                // by a 1px-wide divider as tall as the spacing, middle items get both margins and
                // the last item a left margin. For three type-1 items: A(right 30) | B(left 30,
                // right 30) | C(left 30). A single item is both first and last, so it gets both
                // margins.
                if (i == 0) {
                    lp.rightMargin = middleLineMargin;
                } else {
                    // The divider is built from the inflater's context, and its height reuses
                    // middleLineMargin, giving a 5dp or 30dp tall line.
                    View divider = new View(inflater.getContext());
                    divider.setLayoutParams(new ViewGroup.LayoutParams(1, middleLineMargin));
                    divider.setBackgroundColor(0xffe0e0e0);
                    detailContainer.addView(divider);
                }
                if (i == count - 1) {
                    lp.leftMargin = middleLineMargin;
                }
                if (i > 0 && i < count - 1) {
                    lp.leftMargin = middleLineMargin;
                    lp.rightMargin = middleLineMargin;
                }
                detailContainer.addView(detailItem, lp);
            }
        } else {
            detailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the uid to show as sender of a locally made FAQ message. The passed members are
     * tried first: the exclusive agent when commonAgentFlag is set, otherwise a bot preferring
     * "_imbot" ids. Only if that finds nobody are the group's active members read from
     * CTChatGroupMemberDbStore.
     */
    public static String getUidForFakeFAQ(String groupId, boolean commonAgentFlag, List<Member> members) {
        String senderUid = null;
        if (commonAgentFlag) {
            Member exclusiveAgent = getExclusiveFromMembers(members);
            if (exclusiveAgent != null) {
                return exclusiveAgent.uid;
            }
        } else {
            Member robot = getRobotForMembers(members, true);
            if (robot != null) {
                return robot.uid;
            }
        }

        List<IMGroupMember> imMembers = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, -1);
        // With commonAgentFlag the stored rows are searched for an exclusive agent, falling back
        // to a bot from the passed members; without it, a bot is taken from the stored rows. The
        // result is null when every step finds nobody.
        if (commonAgentFlag) {
            IMGroupMember robot = getExclusiveAgent(imMembers);
            if (robot != null) {
                senderUid = robot.getUserId();
            } else {
                Member robotForMembers = getRobotForMembers(members, true);
                if (robotForMembers != null) {
                    senderUid = robotForMembers.uid;
                }
            }
        } else {
            IMGroupMember robot = CustomAIModelUtil.getRobot(imMembers, true);
            if (robot != null) {
                senderUid = robot.getUserId();
            }
        }
        return senderUid;
    }
}
