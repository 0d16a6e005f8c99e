/* Stand-in for the host app's ctrip.business.imageloader.RoundParams (not part of this module): corner radius and border of a rounded image. */
package ctrip.business.imageloader;

public class RoundParams {
    public final float radius;
    public final float borderWidth;
    public final int borderColor;
    public boolean ignoreFade;

    public RoundParams(float radius, float borderWidth, int borderColor) {
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    public RoundParams setIgnoreFade(boolean ignoreFade) {
        this.ignoreFade = ignoreFade;
        return this;
    }
}
