/* Stand-in for the host app's side menu ctrip.base.ui.sidebar.CtripSideBar (not part of this module): shows the items as a list dialog; choosing one hands its tag to the click event. */
package ctrip.base.ui.sidebar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ctrip.android.view.h5.plugin.H5NavBarPlugin;

import java.util.List;

public class CtripSideBar {

    public interface SideItemClickEvent {
        void navigateTo(String tagName);
    }

    public static void loadCtripSideBar(final List<H5NavBarPlugin.NavBarItem> items, Activity activity, final SideItemClickEvent event) {
        if (activity == null || items == null || items.isEmpty()) {
            return;
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (event != null) {
                    event.navigateTo(items.get(which).tagName);
                }
            }
        }).show();
    }
}
