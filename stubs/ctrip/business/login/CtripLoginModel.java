/* Stand-in for the host app's ctrip.business.login.CtripLoginModel (not part of this module): what a caller asks of the login screen. */
package ctrip.business.login;

public class CtripLoginModel {
    public final int loginType;
    public final String source;
    public final boolean showMember;

    private CtripLoginModel(LoginModelBuilder builder) {
        this.loginType = builder.loginType;
        this.source = builder.source;
        this.showMember = builder.showMember;
    }

    public static class LoginModelBuilder {
        private final int loginType;
        private final String source;
        private boolean showMember = true;

        public LoginModelBuilder(int loginType, String source) {
            this.loginType = loginType;
            this.source = source;
        }

        public LoginModelBuilder setShowMemberOrNot(boolean showMember) {
            this.showMember = showMember;
            return this;
        }

        public CtripLoginModel creat() {
            return new CtripLoginModel(this);
        }
    }
}
