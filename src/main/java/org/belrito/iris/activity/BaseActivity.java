/*
 * Shared base for activities. It owns one DialogManager for showing dialog fragments, offers a
 * one-button information alert, and treats every context menu selection as handled.
 */
package org.belrito.iris.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.driveuc.connect.and.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created with the activity and handed out by getDialogManager, so every caller on one
     * activity gets the same instance.
     */
    private final DialogManager dialogManager = new DialogManager();

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public void showInfoDialog(String title, String message) {
        // The OK button has no listener, so tapping it only dismisses the alert.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true without acting on the item, so every context selection counts as consumed
        // at the activity level.
        return true;
    }

    public static class DialogManager {
        public void showDialog(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
            // Delegates to DialogFragment.show, which commits a transaction adding the dialog
            // under the given tag.
            dialog.show(fragmentManager, tag);
        }
    }
}
