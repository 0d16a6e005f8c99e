/* Stand-in for the host app's ctrip.business.login.CtripLoginModel (not part of this module): what a caller asks of the login screen; the stand-in has no login screen and reads only the source. */
package ctrip.business.login;

public class CtripLoginModel {
    public final String source;

    private CtripLoginModel(LoginModelBuilder builder) {
        this.source = builder.source;
    }

    public static class LoginModelBuilder {
        private final String source;

        public LoginModelBuilder(int loginType, String source) {
            this.source = source;
        }

        public LoginModelBuilder setShowMemberOrNot(boolean showMember) {
            return this;
        }

        public CtripLoginModel creat() {
            return new CtripLoginModel(this);
        }
    }
}
