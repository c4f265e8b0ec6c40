/*
 * Common fragment base. It defers tasks until the view exists, listens to PresenceManager while
 * started, and promotes chosen menu items to always-shown actions. Subclasses customise it by
 * overriding getActionIds, onToolbarItemSelected, setToolbarNavigation, onPresenceChanged and
 * setupToolbarMenu. Here those return defaults or do nothing.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.managers.PresenceManager;

public abstract class BaseFragment extends Fragment implements ToolbarMenuProvider {

    /**
     * Holds tasks queued while no view exists. They run once, in order, in onViewCreated.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    public Context getHostContext() {
        return getActivity();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void runWhenReady(Runnable task) {
        // With a view present, the task runs at once on the calling thread.
        if (getView() != null) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses overriding onViewCreated must call super, or queued tasks never run.
        for (Runnable task : pendingTasks) {
            task.run();
        }
        // Cleared after the loop so each queued task runs only once.
        pendingTasks.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added on start and removed on stop, so a stopped fragment gets no presence callbacks.
        PresenceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets navigation with icon -1. The base method is empty, so only
        // overriding subclasses react.
        setToolbarNavigation(true, -1, null);
    }

    @Override
    public void onStop() {
        PresenceManager.getInstance().removeListener(this);
        super.onStop();
    }

    public void onPresenceChanged(boolean isActive) {
    }

    @Override
    public int[] getActionIds() {
        // An empty array promotes nothing.
        return new int[0];
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int id : getActionIds()) {
            MenuItem item = menu.findItem(id);
            // Ids missing from the current menu are skipped.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The subclass handler goes first. Only when it returns false does the default handling
        // run.
        return onToolbarItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected void setToolbarNavigation(boolean visible, int icon, View.OnClickListener clickListener) {
    }

    protected boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }

    protected void setupToolbarMenu(Toolbar toolbar, ToolbarMenuProvider provider, Toolbar.OnMenuItemClickListener listener) {
    }
}
