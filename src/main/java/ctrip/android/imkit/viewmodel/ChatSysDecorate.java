/*
 * Turns a JSON array of answer nodes into a Spannable in which phone and mail segments are
 * clickable. getAnswers runs three steps. parseJson builds a tree ordered by each node's "idx" and
 * joins child text upward into each parent. flattenAnswers gathers the leaves in order and passes
 * a parent's TEL or MAIL kind down to children that have none. getSpannableAnswer finds each
 * marked leaf's text in the full string and attaches a ChatClickableSpan. A click dials the number
 * or opens mail through Utils and logs the action through ThreadUtils.runOnNetwork.
 */
package ctrip.android.imkit.viewmodel;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSysDecorate implements Comparable {
    /**
     * Starts as "" so the concatenation in parseJson never adds "null".
     */
    public String text = "";
    public List<ChatSysDecorate> decorates = new ArrayList<>();

    /**
     * Taken from the node's "idx"; the only key used when sorting siblings.
     */
    public int index;
    /**
     * A value of 1 marks a container whose text comes from its "children"; every other value is a
     * leaf that reads "text".
     */
    public int type;
    public String tag;
    /**
     * Set only on containers tagged mail, or tel with PSTN mode, or inherited from a parent during
     * flattening.
     */
    public DCType dcType;
    private static final String TYPE_TEL = "tel";
    private static final String TYPE_MAIL = "mail";

    public enum DCType {
        TEL, MAIL
    }

    /**
     * With a null or empty array the root text stays "", so the result is null. A leaf-only tree
     * flattens to a list of the leaves themselves.
     */
    public static Spannable getAnswers(final Context context, final String bizType, JSONArray answers) {
        ChatSysDecorate parse = parseJson(null, answers);
        List<ChatSysDecorate> flatten = flattenAnswers(parse, null);
        return getSpannableAnswer(context, bizType, parse.text, flatten);
    }

    /**
     * Passing null creates a fresh node; the recursion for type 1 always passes null, so each
     * container gets its own node.
     */
    private static ChatSysDecorate parseJson(ChatSysDecorate me, JSONArray array) {
        if (me == null) {
            me = new ChatSysDecorate();
        }
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.optJSONObject(i);
                if (itemObject != null) {
                    int idx = itemObject.optInt("idx");
                    int type = itemObject.optInt("type");
                    String tag = itemObject.optString("tag");
                    ChatSysDecorate item;
                    if (type == 1) {
                        item = parseJson(null, itemObject.optJSONArray("children"));
                        if (TextUtils.equals(TYPE_MAIL, tag)) {
                            item.dcType = DCType.MAIL;
                        } else if (TextUtils.equals(TYPE_TEL, tag)) {
                            JSONObject attrs = itemObject.optJSONObject("attrs");
                            // A tel tag without attrs.mode equal to "PSTN" leaves dcType null, so
                            // that text shows but is not clickable.
                            if (attrs != null && attrs.has("mode") && TextUtils.equals(attrs.optString("mode"), "PSTN")) {
                                item.dcType = DCType.TEL;
                            }
                        }
                    } else {
                        item = new ChatSysDecorate();
                        item.text = itemObject.optString("text", "");
                    }
                    item.index = idx;
                    item.type = type;
                    item.tag = tag;
                    if (me.decorates == null) {
                        me.decorates = new ArrayList<>();
                    }
                    me.decorates.add(item);
                }
            }
            if (me.decorates != null && me.decorates.size() > 0) {
                // Collections.sort is stable and compareTo orders by index, so ties keep input
                // order. Example: children idx 2 "B" then idx 1 "A" give the parent text "AB".
                Collections.sort(me.decorates);
                for (ChatSysDecorate item : me.decorates) {
                    me.text = me.text + item.text;
                }
            }
        }
        return me;
    }

    /**
     * Pass null to start; the same list is filled and returned through every recursion level. The
     * recursive call never returns null here, because it only runs for nodes that have children.
     */
    private static List<ChatSysDecorate> flattenAnswers(ChatSysDecorate decorate, List<ChatSysDecorate> reply_customs) {
        if (decorate == null) {
            return null;
        }
        List<ChatSysDecorate> reply_customs1 = decorate.decorates;
        if (reply_customs1 == null || reply_customs1.size() <= 0) {
            return null;
        }
        if (reply_customs == null) {
            reply_customs = new ArrayList<>();
        }
        for (ChatSysDecorate reply_custom : reply_customs1) {
            if (reply_custom == null) {
                continue;
            }
            // Only a missing kind is filled, so a child's own kind wins. This runs before
            // recursion, so the kind also reaches grandchildren.
            if (reply_custom.dcType == null && decorate.dcType != null) {
                reply_custom.dcType = decorate.dcType;
            }
            // A container with no children counts as a leaf; its text is "", so getSpannableAnswer
            // skips it.
            if (reply_custom.decorates == null || reply_custom.decorates.size() <= 0) {
                reply_customs.add(reply_custom);
            } else {
                reply_customs = flattenAnswers(reply_custom, reply_customs);
            }
        }
        return reply_customs;
    }

    @Override
    public int compareTo(Object o) {
        if (this == o || o == null) {
            return 0;
        }
        if (!(o instanceof ChatSysDecorate)) {
            return 0;
        }
        ChatSysDecorate s = (ChatSysDecorate) o;
        // Orders ascending by index; null, self or a non-ChatSysDecorate compare as 0.
        return s.index < this.index ? 1 : (s.index > this.index ? -1 : 0);
    }

    private static Spannable getSpannableAnswer(final Context context, final String bizType, String totalCard, List<ChatSysDecorate> reply_customs) {
        if (TextUtils.isEmpty(totalCard)) {
            return null;
        }
        Spannable spannable = new SpannableString(totalCard);
        if (reply_customs == null || reply_customs.size() <= 0) {
            return spannable;
        }

        for (final ChatSysDecorate decorate : reply_customs) {
            if (decorate == null || decorate.dcType == null) {
                continue;
            }
            final String cardText = decorate.text;
            if (TextUtils.isEmpty(cardText)) {
                continue;
            }
            // indexOf returns the first occurrence, so a leaf whose text appears more than once is
            // linked only at its first position.
            int start = totalCard.indexOf(cardText);
            if (start == -1) {
                continue;
            }
            // The listener captures the decorate and cardText values, so a click uses the kind and
            // text that were set when the span was built.
            ChatClickableSpan span = new ChatClickableSpan(new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    if (decorate.dcType == DCType.TEL) {
                        Utils.makeCall(context, cardText);
                        logCard(bizType, TYPE_TEL, cardText);
                    } else if (decorate.dcType == DCType.MAIL) {
                        Utils.makeEmail(context, cardText);
                        logCard(bizType, TYPE_MAIL, cardText);
                    }
                }
            });
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge.
            spannable.setSpan(span, start, start + cardText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private static void logCard(final String bizType, final String type, final String content) {
        // Logging goes through ThreadUtils.runOnNetwork, so the click handler returns without
        // waiting for it.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> payload = new HashMap<>();
                payload.put("biztype", bizType);
                payload.put("channel", "app");
                payload.put("type", type);
                payload.put("content", content);
                IMActionLogUtil.logCode("c_implus_systemmsg", payload);
            }
        });
    }
}
