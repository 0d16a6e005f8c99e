/*
 * Holds one partner's operator status and category. The setters take raw codes and convert them
 * through the enum lookups, so unknown or empty codes become ONLINE and UNKNOWN.
 */
package ctrip.android.imkit.viewmodel;

public class ChatOPStatusModel {
    private String partnerID;
    private ChatOPStatus status;
    private ChatOPCategory category;

    public String getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    public ChatOPStatus getStatus() {
        return status;
    }

    public void setStatus(String code) {
        this.status = ChatOPStatus.getOPStatusByCode(code);
    }

    public ChatOPCategory getCategory() {
        return category;
    }

    public void setCategory(String code) {
        this.category = ChatOPCategory.getCategoryByCode(code);
    }
}
