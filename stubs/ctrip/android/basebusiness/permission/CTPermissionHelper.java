/* Stand-in for the host app's ctrip.android.basebusiness.permission.CTPermissionHelper (not part of this module): requests permissions from Android through a headless fragment and reports each permission's result to the callback. */
package ctrip.android.basebusiness.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CTPermissionHelper {

    public interface CTPermissionCallback {
        void onPermissionCallback(String[] permissions, PermissionResult[] permissionResults);

        void onPermissionsError(String reason, String[] permissions, PermissionResult[] permissionResults);
    }

    public static class PermissionResult {
        public int grantResult;
        public boolean foreverDenied;

        public PermissionResult(int grantResult, boolean foreverDenied) {
            this.grantResult = grantResult;
            this.foreverDenied = foreverDenied;
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, boolean singlePermission, CTPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        if (permissions == null || permissions.length == 0 || !(activity instanceof FragmentActivity)) {
            callback.onPermissionsError("no permissions or no FragmentActivity", permissions, null);
            return;
        }
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            PermissionResult[] results = new PermissionResult[permissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = new PermissionResult(PackageManager.PERMISSION_GRANTED, false);
            }
            callback.onPermissionCallback(permissions, results);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, "CTPermissionHelper").commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        CTPermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            PermissionResult[] results = new PermissionResult[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results[i] = new PermissionResult(granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED,
                        !granted && !shouldShowRequestPermissionRationale(permissions[i]));
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onPermissionCallback(permissions, results);
            }
        }
    }
}
