/* Stand-in for the host app's ctrip.android.reactnative.plugins.CRNPlugin (not part of this module): a native plug-in of the host's React Native pages; its @CRNPluginMethod methods are called as "<plugin name>/<method>". */
package ctrip.android.reactnative.plugins;

public interface CRNPlugin {
    String getPluginName();
}
