/* Stand-in for the host app's ctrip.business.imageloader.RoundParams (not part of this module): corner radius of a rounded image (the stand-in loader draws no border and no fade). */
package ctrip.business.imageloader;

public class RoundParams {
    public final float radius;

    public RoundParams(float radius, float borderWidth, int borderColor) {
        this.radius = radius;
    }

    public RoundParams setIgnoreFade(boolean ignoreFade) {
        return this;
    }
}
