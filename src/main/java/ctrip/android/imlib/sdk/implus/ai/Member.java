/*
 * Holds one chat member and defines equality over uid, nick, avatar, visibility and the role list.
 * equals compares the strings with TextUtils.equals, so two nulls match, but it passes the role
 * lists to sameRole, which rejects null or empty lists. hashCode mixes all five fields with the 31
 * multiplier, so members that compare equal share a hash.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class Member implements Serializable {
    public String uid;
    public String nick;
    public String avatar;
    public List<Integer> rolesv2;
    public int visible;

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }
        if(o == null || !(o instanceof Member)){
            // Here o is null or not a Member, and this != o is already known, so Object.equals
            // gives false.
            return super.equals(o);
        }
        Member member = (Member) o;
        return TextUtils.equals(uid, member.uid) && TextUtils.equals(nick, member.nick) && TextUtils.equals(avatar, member.avatar) && visible == member.visible && sameRole(rolesv2, member.rolesv2);
    }

    @Override
    public int hashCode() {
        // Each null field adds 0. Equality needs matching non-empty role lists, so equal members
        // also have equal list hashes.
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (nick != null ? nick.hashCode() : 0);
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        result = 31 * result + (rolesv2 != null ? rolesv2.hashCode() : 0);
        result = 31 * result + visible;
        return result;
    }

    /**
     * Returns true only when both lists are non-null, non-empty, the same length and match element
     * by element. Null or empty lists never match, so two distinct members without roles are never equal.
     */
    private boolean sameRole(List<Integer> list1, List<Integer> list2){
        if(list1 != null && list2 != null && list1.size() > 0 && list2.size() > 0){
            int len1 = list1.size();
            int len2 = list2.size();
            if(len1 != len2){
                return false;
            }
            for(int i=0; i < len1; i++){
                // Elements are compared null-safely. For example, [1, 2] against [1, 3] fails at
                // index 1, while [1, null] against [1, null] passes.
                if(list1.get(i) == null ? list2.get(i) != null : !list1.get(i).equals(list2.get(i))){
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
