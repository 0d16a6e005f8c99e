/*
 * Decodes user role codes and classifies users as possible bots, leaders, talents or kinds of
 * agent. A role is either an old single value from 0 to 15 or a packed value of three base-16
 * digits, role = r0 + r1*16 + r2*256. getRoleFromRoles builds that value from a list, and
 * getRolesFromRole splits it back. The int predicates treat values above 15 as packed and the rest
 * as old codes, while the list predicates read the digits directly, mostly at indexes 1 and 2. The
 * bot checks also compare the uid with the current account from IMLoginService.
 */
package ctrip.android.imlib.sdk.utils;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserRoleUtil {

    public static final String imBotUIDPrefix = "_imbot";
    /**
     * Largest old-style role; anything above it is decoded as packed digits.
     */
    private static final int maxOldRole = 0xf;

    public static boolean isMaybeBot(String uid, int role) {
        boolean isMayBot = false;
        if (!TextUtils.isEmpty(uid)) {
            if (role > maxOldRole){
                // Packed case: the middle digit, (role % 256) / 16, must be 2. For example, role
                // 32 gives 32 / 16 = 2, so the result is true. Old codes from 1 to 15 are never
                // bots.
                isMayBot = role % (int) Math.pow(8 * 2, 2) / (8 * 2) == 2;
            }  else if (role == 0) {
                // The current account is looked up only for role 0; the uid must differ from it,
                // ignoring case, and must start with the bot prefix.
                String cUid = IMSDK.getService(IMLoginService.class)
                        .currentAccount();
                boolean isNotEqualsVLAccount = !StringUtil
                        .equalsIgnoreCase(uid, cUid);
                if (isNotEqualsVLAccount && uid.startsWith(imBotUIDPrefix)) {
                    isMayBot = true;
                }
            }
        }
        return isMayBot;
    }

    public static boolean isMaybeBot(String uid, List<Integer> roles) {
        boolean userIsMaybeBot = false;
        String currentAccount = IMSDK.getService(IMLoginService.class)
                .currentAccount();
        boolean isNotEqualsCurrentAccount = !StringUtil.equalsIgnoreCase(uid, currentAccount);
        if (isNotEqualsCurrentAccount){
            // Lists shorter than three give false. Indexes 0 to 2 are unboxed, so they must be
            // non-null when read.
            if(roles != null && roles.size() >= 3){
                Integer franchiseRole = roles.get(1);
                Integer distributionRole = roles.get(2);
                // With digits 1 and 2 both zero, only a zero digit 0 leads to the prefix test; a
                // middle digit of 2 alone marks a bot, as in the int overload.
                if (franchiseRole == 0 && distributionRole == 0){
                    Integer talentRole = roles.get(0);
                    if (talentRole == 0)
                    {
                        userIsMaybeBot = uid.startsWith(imBotUIDPrefix);
                    }
                }  else if (franchiseRole == 2){
                    userIsMaybeBot = true;
                }
            }
        }
        return userIsMaybeBot;
    }

    public static boolean isVLeaderOrTalent(int role) {
        return isVLeader(role) || isVTalent(role);
    }

    public static boolean isVLeader(int role) {
        boolean isLeader = false;
        if (role > maxOldRole) {
            // Packed: the top digit is role / 256, so 256 gives 1, a leader. Old codes: the value
            // itself must be 1.
            int roles =  role / (int) Math.pow(8 * 2, 2);
            isLeader =  roles == 1;
        } else {
            isLeader = role == 1;
        }
        return isLeader;
    }

    public static boolean isVTalent(int role) {
        boolean isTalent = false;
        if (role > maxOldRole) {
            int roles = role / (int) Math.pow(8 * 2, 2);
            isTalent =  roles == 2;
        } else {
            isTalent = role == 2;
        }
        return isTalent;
    }

    public static boolean isAgent(List<Integer> roles) {
        return isCommonAgent(roles) || isMasterAgent(roles) || isExclusiveAgent(roles);
    }

    private static boolean isAgent(int role) {
        return isCommonAgent(role) || isMasterAgent(role) || isExclusiveAgent(role);
    }

    public static boolean isCommonAgent(List<Integer> roles) {
        boolean isCommonAgent = false;
        if (roles != null && roles.size() >= 3) {
            // Only the middle digit is checked here, although three entries are required.
            int role = roles.get(1);
            isCommonAgent = role == 3;
        }
        return isCommonAgent;
    }

    public static boolean isCommonAgent(int role) {
        boolean isCommonAgent = false;
        if (role > maxOldRole) {
            isCommonAgent = isCommonAgent(getRolesFromRole(role));
        } else {
            // Old codes 3 and 5 both count as common agents; packed values are split and their
            // middle digit must be 3.
            isCommonAgent = role == 3 || role ==5;
        }
        return isCommonAgent;
    }

    public static boolean isMasterAgent(List<Integer> roles) {
        boolean isMasterAgent = false;
        if (roles != null && roles.size() >= 3) {
            isMasterAgent = roles.get(1) == 4;
        }
        return isMasterAgent;
    }

    public static boolean isMasterAgent(int role) {
        boolean isMasterAgent = false;
        if (role > maxOldRole) {
            // A master agent exists only in packed form, with middle digit 4; old codes always
            // give false.
            int roles = role % (int) Math.pow(8 * 2, 2) / (8 * 2);
            isMasterAgent = roles == 4;
        }
        return isMasterAgent;
    }

    public static boolean isExclusiveAgent(List<Integer> roles) {
        return roles != null && roles.size() >= 3 && roles.get(2) == 3;
    }

    public static boolean isExclusiveAgent(int role) {
        int roles = role / (int) Math.pow(8 * 2, 2);
        // The top digit must be 3, and only packed values qualify.
        return role > maxOldRole && roles == 3;
    }

    public static boolean isSupplierAgent(List<Integer> roles) {
        boolean isSupplierAgent = false;
        if (roles != null && roles.size() >= 3) {
            Integer role1 = roles.get(1);
            // Supplier means a middle digit of 3 or 4 and a top digit that is neither 0 nor 3; for
            // example, [0,3,1] is true and [0,4,3] is false.
            if (role1 == 3 || role1 == 4) {
                Integer role2 = roles.get(2);
                if (role2 != 0 && role2 != 3) {
                    isSupplierAgent = true;
                }
            }
        }
        return isSupplierAgent;
    }

    public static boolean isSupplierAgent(int role) {
        boolean isSupplierAgent = false;
        if (role > maxOldRole) {
            isSupplierAgent = isSupplierAgent(getRolesFromRole(role));
        }
        return isSupplierAgent;
    }

    public static int getRoleFromRoles(List<Integer> roles) {
        int role = 0;
        if (roles != null && roles.size() > 0) {
            for (int i = 0; i < roles.size(); i++) {
                Integer role2 = roles.get(i);
                if (role2 != null) {
                    // Digit i is weighted by 16^i, so [1,2,3] gives 1 + 32 + 768 = 801. Null
                    // entries add nothing. The double sum is narrowed back to int by +=, and
                    // entries above 15 carry into the next digit.
                    role += (role2 * Math.pow(8 * 2, i));
                }
            }
        }
        return role;
    }

    public static int getRoleFromRoles(JSONArray roles) {
        int role = 0;
        if (roles != null && roles.length() > 0) {
            for (int i = 0,j = roles.length(); i < j; i++) {
                // optInt reads missing or non-numeric entries as 0, so they add nothing.
                role += (roles.optInt(i) * Math.pow(8 * 2, i));
            }
        }
        return role;
    }

    public static List<Integer> getRolesFromRole(int role) {
        List<Integer> roles = new ArrayList<>();
        // Inverse of getRoleFromRoles for three digits: 801 gives 801 % 16 = 1, (801 % 256) / 16 =
        // 2 and 801 / 256 = 3. The last digit keeps everything above 255, so any higher digit
        // folds into it.
        int role1 = role % (8 * 2);
        int role2 = role % (int) Math.pow(8 * 2, 2) / (8 * 2);
        int role3 = role / (int) Math.pow(8 * 2, 2);
        roles.add(role1);
        roles.add(role2);
        roles.add(role3);
        return roles;
    }
}
