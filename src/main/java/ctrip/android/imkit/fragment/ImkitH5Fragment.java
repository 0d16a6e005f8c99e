/*
 * Web-page fragment subclass that adds nothing; onCreate only calls the base implementation.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;

import ctrip.android.view.h5.view.H5Fragment;

public class ImkitH5Fragment extends H5Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
