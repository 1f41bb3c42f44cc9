// Stand-in for the support library's fragment manager: findFragmentById(id) finds a fragment by its view id.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the platform Fragment, not the support library's Fragment type.
     */
    public Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }
}
