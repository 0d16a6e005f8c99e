/*
 * Classifies IM users from role values that come in two forms: a legacy code from 0 to 15, or a
 * packed number whose base-16 digits fill a three-slot list. An int above maxOldRole is unpacked
 * by getRolesFromRole and handed to the list overload. getRoleFromRoles packs a list or JSON array
 * back into an int. makeTempMaster makes sure a receiver list has a member for a uid whose first
 * slot is 3. The main maker and consumer checks ignore their arguments and depend only on
 * FakeDataUtil.
 */
package ctrip.android.imlib.sdk.utils;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.login.IMLoginService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserRoleV2Util {
    public static final String imBotUIDPrefix = "_imbot";
    /**
     * Values up to 15 fit in one hex digit and are read as legacy codes; larger values are read as
     * packed three-slot lists.
     */
    private static final int maxOldRole = 15;

    public static boolean isMaybeBot(String uid, int role) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        // Example: role 288 unpacks to [0, 2, 1]; slot 1 is 2, so the list overload reports a bot
        // unless uid is the current account.
        if (role > maxOldRole) {
            return isMaybeBot(uid, getRolesFromRole(role));
        } else {
            String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
            // Legacy rule: role must be 0, uid must differ from the logged-in account ignoring
            // case, and uid must start with "_imbot", compared case-sensitively.
            return role == 0 && !StringUtil.equalsIgnoreCase(uid, currentAccount) && uid.startsWith(imBotUIDPrefix);
        }
    }

    public static boolean isMaybeBot(String uid, List<Integer> rolesv2) {
        String currentAccount = IMSDK.getService(IMLoginService.class).currentAccount();
        // Needs at least three slots with slot 1 equal to 2; the other slots are not checked.
        // Unlike the int overload, an empty uid is not rejected here.
        return !StringUtil.equalsIgnoreCase(uid, currentAccount) && rolesv2 != null && rolesv2.size() >= 3 && rolesv2.get(1) == 2;
    }

    //是否为V认证领袖或达人
    public static boolean isVLeaderOrTalent(int roleId) {
        return isVLeader(roleId) || isVTalent(roleId);
    }

    //是否为V认证领袖
    public static boolean isVLeader(int roleId) {
        // Packed values are never leaders or talents; only legacy codes 1 and 2 qualify.
        return roleId > maxOldRole ? false : roleId == 1;
    }

    // 是否为V认证达人
    public static boolean isVTalent(int roleId) {
        return roleId <= maxOldRole && roleId == 2;
    }

    // 是否为代理人（普通代理、代理机构或独家代理）
    public static boolean isAgent(int roleId) {
        return isCommonAgent(roleId) || isMasterAgent(roleId) || isExclusiveAgent(roleId);
    }

    public static boolean isAgent(List<Integer> rolesv2) {
        return isCommonAgent(rolesv2) || isMasterAgent(rolesv2) || isExclusiveAgent(rolesv2);
    }

    // 是否为普通代理，旧角色中Role == 3(普通代理人), Role==5(普通代理的大B)
    public static boolean isCommonAgent(int roleId) {
        if (roleId > maxOldRole) {
            return isCommonAgent(getRolesFromRole(roleId));
        } else {
            // Legacy codes 3 and 5 are common agents; the master and exclusive checks never accept
            // a legacy code.
            return roleId == 3 || roleId == 5;
        }
    }

    public static boolean isCommonAgent(List<Integer> rolesv2) {
        if (rolesv2 != null && rolesv2.size() >= 3) {
            int ownerRole = rolesv2.get(0);
            int memberRole = rolesv2.get(1);
            // Slot 1 equal to 3 marks an agent; slot 0 then separates common agents (not 3) from
            // master agents (3), so [0, 3, 0] is common and [3, 3, 0] is master.
            return memberRole == 3 && ownerRole != 3;
        }
        return false;
    }

    // 普通代理机构，旧角色一律返回false
    public static boolean isMasterAgent(int roleId) {
        if (roleId > maxOldRole) {
            return isMasterAgent(getRolesFromRole(roleId));
        }
        return false;
    }

    public static boolean isMasterAgent(List<Integer> rolesv2) {
        if (rolesv2 != null && rolesv2.size() >= 3) {
            int ownerRole = rolesv2.get(0);
            int memberRole = rolesv2.get(1);
            return memberRole == 3 && ownerRole == 3;
        }
        return false;
    }


    // 是否为独家代理，旧角色一律返回false
    public static boolean isExclusiveAgent(int roleId) {
        if (roleId > maxOldRole) {
            return isExclusiveAgent(getRolesFromRole(roleId));
        }
        return false;
    }

    public static boolean isExclusiveAgent(List<Integer> rolesv2) {
        if (rolesv2 != null && rolesv2.size() >= 3) {
            // Only slot 2 counts, so a role can be exclusive and also common or master, for
            // example [3, 3, 3].
            int exclusiveRole = rolesv2.get(2);
            return exclusiveRole == 3;
        }
        return false;
    }

    // 供应商角色，旧角色一律返回false
    public static boolean isSupplierAgent(int roleId) {
        if (roleId > maxOldRole) {
            return isSupplierAgent(getRolesFromRole(roleId));
        } else {
            return false;
        }
    }

    // 供应商角色：第二位为3，且第三位为4或5
    public static boolean isSupplierAgent(List<Integer> rolesv2) {
        if (rolesv2 != null && rolesv2.size() >= 3) {
            int ownerSubRole = rolesv2.get(1);
            int memberSubRole = rolesv2.get(2);
            // Any supplier role also passes the common or master agent check, because both need
            // slot 1 equal to 3: [0, 3, 4] is both supplier and common agent.
            return ownerSubRole == 3 && (memberSubRole == 4 || memberSubRole == 5);
        }
        return false;
    }

    public static boolean isMainCMaker(int roleId){
        // Result depends only on FakeDataUtil; roleId is not used.
        return FakeDataUtil.canGoTestCode();
    }

    public static boolean isMainCMaker(List<Integer> rolesv2){
        return FakeDataUtil.canGoTestCode();
    }

    public static boolean isMainConsumer(int roleId){
        return FakeDataUtil.canGoTestCode();
    }

    public static boolean isMainConsumer(List<Integer> rolesv2){
        return FakeDataUtil.canGoTestCode();
    }

    public static int getRoleFromRoles(List<Integer> rolesv2){
        int role = 0;
        // Slot i becomes hex digit i: [0, 2, 1] gives 0 + 2*16 + 1*256 = 288. Null entries count
        // as 0 and an empty list gives 0. A slot above 15 carries into the next digit.
        if (rolesv2 != null && rolesv2.size() >= 0) {
            for (int i = 0; i < rolesv2.size(); i++) {
                Integer v = rolesv2.get(i);
                if (v != null) {
                    role = (int) (role + v * Math.pow(16, i));
                }
            }
        }
        return role;
    }

    public static int getRoleFromRoles(JSONArray jsonArray){
        int role = 0;
        if (jsonArray != null && jsonArray.length() > 0) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                // optInt gives 0 for entries that are missing or not numeric, so they add nothing.
                role = (int) (role + jsonArray.optInt(i) * Math.pow(16, i));
            }
        }
        return role;
    }

    public static List<Integer> getRolesFromRole(int role) {
        List<Integer> rolesList = new ArrayList<>();
        // Splits into the lowest hex digit, the next digit, and everything from 256 up, so 288
        // gives [0, 2, 1]. Values of 4096 or more put a number above 15 in slot 2.
        int rolV2_1 = role % 16;
        int rolV2_2 = role % (int) Math.pow(16, 2) / 16;
        int rolV2_3 = role / (int) Math.pow(16, 2);

        rolesList.add(rolV2_1);
        rolesList.add(rolV2_2);
        rolesList.add(rolV2_3);

        return rolesList;
    }

    //判断是否包含uid，如果没有补充一个member
    public static Member makeTempMaster(String uid, List<Member> receivers) {
        // Members are matched by exact uid; if several match, the first in list order is used.
        Member m = isReceiversContain(uid, receivers);

        Member mMember = new Member();
        if (m == null) {
            mMember.uid = uid;
            //owner 传统代理人
            //ownerSub 普通代理人
            //member 供应商

            mMember.rolesv2 = new ArrayList<>();
            // [3, 3, 2] packs to 3 + 48 + 512 = 563 and counts as a master agent, not exclusive
            // and not supplier.
            mMember.rolesv2.add(0, 3);
            mMember.rolesv2.add(1, 3);
            mMember.rolesv2.add(2, 2);

            // When receivers is null, the new member goes into a local list that is not returned,
            // so only the returned member holds it.
            List<Member> list = receivers == null ? new ArrayList<>() : receivers;
            list.add(mMember);
        } else {
            if (m.rolesv2 == null) {
                m.rolesv2 = new ArrayList<>();
            }
            if (m.rolesv2.isEmpty()) {
                m.rolesv2.add(3);
            } else {
                // An existing member keeps its other slots; only slot 0 is forced to 3.
                m.rolesv2.set(0, 3);
            }
        }

        return m != null ? m : mMember;
    }

    private static Member isReceiversContain(String uid, List<Member> receivers) {
        // Null and empty lists both mean no match.
        if (receivers == null || receivers.size() == 0) {
            return null;
        }
        for (Member m : receivers) {
            if (m.uid.equals(uid)) {
                return m;
            }
        }
        return null;
    }


}
