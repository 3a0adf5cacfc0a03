/*
 * A headless fragment that is added once per activity and, on each activity start, forwards the
 * hosting activity to the player consent instance held by PlayerConsentWrapper.
 */
package com.beltatia.platform_unity.services.playerconsent;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class PlayerConsentFragment extends Fragment {
    private static final String TAG = PlayerConsentFragment.class.getSimpleName();

    public static void attach(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Adding is skipped when the manager already holds a fragment under this tag.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            Fragment fragment = new PlayerConsentFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts that occur while no instance has been built are ignored.
        if (PlayerConsentWrapper.instance != null) {
            PlayerConsentWrapper.instance.onActivityStart(getActivity());
        }
    }
}
