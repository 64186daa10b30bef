/*
 * Asks Android for runtime permissions and for screen-capture consent, and answers through a
 * Callback or a ResultReceiver. requestPermissions first checks each permission and answers at
 * once when all are granted or no Activity is given. Otherwise both requests add a RequestFragment
 * to the activity. The fragment sends the request, passes on the single answer and removes itself.
 * The result data of the last granted consent stays in a static field for the package.
 */
package com.selbemex.webrtc;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

/**
 * Runtime permissions and screen-capture consent. Both are asked through a headless fragment of
 * the activity given; without an activity only what is already granted counts, and screen
 * capture is refused.
 */
public class PermissionUtils {
    private static final String FRAGMENT_TAG = "PermissionUtils";
    /**
     * The two request codes let the shared fragment tell a permission answer from a screen-capture
     * answer.
     */
    private static final int PERMISSION_REQUEST = 1;
    private static final int SCREEN_REQUEST = 2;
    /** Key of the consent's result data in the bundle given to the receiver. */
    public static final String PROJECTION_DATA = "PROJECTION_DATA";

    /**
     * Volatile, so a read from another thread sees what onActivityResult last wrote.
     */
    private static volatile Intent mediaProjectionPermissionResultData;

    public interface Callback {
        void invoke(String[] permissions, int[] grantResults);
    }

    /** The result data of the last screen-capture consent, or null. */
    static Intent getMediaProjectionPermissionResultData() {
        return mediaProjectionPermissionResultData;
    }

    public static void requestPermissions(Context context, String[] permissions, Callback callback) {
        int[] grantResults = new int[permissions.length];
        boolean all = true;
        for (int i = 0; i < permissions.length; i++) {
            // With a null context, every entry counts as denied; for example, two permissions and
            // a null context give two PERMISSION_DENIED entries and an immediate callback.
            grantResults[i] = context == null ? PackageManager.PERMISSION_DENIED
                    : context.checkPermission(permissions[i], Process.myPid(), Process.myUid());
            all &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // A context that is not an Activity cannot host the fragment, so the caller gets the
        // current state as it is, denied entries included.
        if (all || !(context instanceof Activity)) {
            callback.invoke(permissions, grantResults);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissionCallback = callback;
        add((Activity) context, fragment);
        fragment.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    /** The receiver gets Activity.RESULT_OK with the consent under PROJECTION_DATA, or a refusal code. */
    public static void requestScreenPermission(Context context, ResultReceiver resultReceiver) {
        if (!(context instanceof Activity)) {
            resultReceiver.send(Activity.RESULT_CANCELED, null);
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        RequestFragment fragment = new RequestFragment();
        fragment.screenReceiver = resultReceiver;
        add((Activity) context, fragment);
        // Started from the fragment, so the result comes back to the fragment's onActivityResult
        // rather than the activity's.
        fragment.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_REQUEST);
    }

    private static void add(Activity activity, Fragment fragment) {
        // commitNow attaches the fragment before returning, because the fragment must be attached
        // before it can call requestPermissions or startActivityForResult.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
    }

    /** Asks once, answers once, then removes itself. */
    public static class RequestFragment extends Fragment {
        Callback permissionCallback;
        ResultReceiver screenReceiver;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == PERMISSION_REQUEST && permissionCallback != null) {
                permissionCallback.invoke(permissions, grantResults);
                // Cleared, so a repeated result for the same request code is not passed on a
                // second time.
                permissionCallback = null;
                remove();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == SCREEN_REQUEST && screenReceiver != null) {
                Bundle bundle = new Bundle();
                if (resultCode == Activity.RESULT_OK) {
                    // Only a RESULT_OK answer replaces the stored data; a refusal keeps the
                    // earlier data and sends an empty bundle with the refusal code.
                    mediaProjectionPermissionResultData = data;
                    bundle.putParcelable(PROJECTION_DATA, data);
                }
                screenReceiver.send(resultCode, bundle);
                screenReceiver = null;
                remove();
            }
        }

        private void remove() {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            transaction.remove(this).commitAllowingStateLoss();
        }
    }
}
