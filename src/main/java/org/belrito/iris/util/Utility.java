/*
 * Static helpers for the screens: display names built from a Contact's fields, feature switches
 * read from FeatureConfig's current bean, and thin wrappers over Android dialogs, toasts, intents,
 * the clipboard and sound playback. For enter-to-send, a stored preference overrides the bean's
 * default. A single progress dialog is held in a static field, so showProgress and hideProgress
 * work as a pair across all callers. The receive-sound flag and the call target are also shared
 * static state.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.data.CallTarget;
import com.driveuc.connect.and.R;

import java.util.Locale;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.RoomInfoManager;

public class Utility {

    /**
     * Public and mutable; the test base resets it to false before each test.
     */
    public static boolean receiveSoundPending = false;

    private static CallTarget callTarget;
    private static ProgressDialog progressDialog;

    public static ConfigDetailsBean getConfigDetails() {
        return FeatureConfig.getInstance().getConfig();
    }

    public static void setCallTarget(CallTarget target) {
        callTarget = target;
    }

    public static boolean isOwnMessage(MessageBean message) {
        return message.isSender();
    }

    /**
     * Falls back from the full name to the jid and then to the contact id. For example, first
     * "Bob" with last null gives "Bob". With both names null the result is "", so a non-empty jid
     * is used instead.
     */
    public static String getDisplayName(Contact contact) {
        String name = buildGuestName(contact.getFirstName(), contact.getLastName());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return !TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getContactId();
    }

    public static String getShortDisplayName(Contact contact, boolean firstNameOnly) {
        // The firstNameOnly flag only takes effect when a first name exists; otherwise the full
        // display-name fallback chain applies.
        return firstNameOnly && !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : getDisplayName(contact);
    }

    public static String buildGuestName(String first, String last) {
        // Nulls become empty strings and the joining space is trimmed away, so ("Ann", null) gives
        // "Ann" and (null, null) gives "".
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    public static boolean isCompanyAddress(String address) {
        // Case-insensitive prefix test that uses the root locale so the result does not change
        // with the device language; a null address gives false.
        return address != null && address.toLowerCase(Locale.ROOT).startsWith("company");
    }

    public static boolean isMessagingAllowed() {
        return getConfigDetails().isMessagingAllowed();
    }

    public static boolean isEnterToSendEnabled() {
        // A stored "enterToSend" preference wins; the config bean's value is used only while
        // nothing has been stored under that key.
        return PreferenceStore.getBoolean("enterToSend", getConfigDetails().isEnterToSend());
    }

    public static boolean isMyRoomEnabled() {
        return getConfigDetails().isMyRoomEnabled();
    }

    public static boolean isPresenceSupported() {
        return getConfigDetails().isPresenceEnabled();
    }

    public static boolean isSharedContentSupported() {
        return getConfigDetails().isSharedContentSupported();
    }

    public static boolean hasRoom(String address) {
        // Passes null as the first argument; the address counts as having a room when the manager
        // returns a non-null id for it.
        return RoomInfoManager.getInstance().getRoomId(null, address) != null;
    }

    public static boolean shouldHideNavigationIcon() {
        // Reads the isTablet resource boolean, so the icon is hidden only on configurations where
        // that resource is true.
        return AppUtil.getContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static String getLanguage() {
        return AppUtil.getLanguageCode();
    }

    public static TextView.OnEditorActionListener createEditorActionListener(final EditText editText) {
        // The send button is looked up from the edit text's root view each time an action arrives.
        // Its click runs only for the Send or Done actions and only when the button exists and is
        // enabled; returning false otherwise leaves the event to the default handling.
        return (v, actionId, event) -> {
            View send = editText.getRootView().findViewById(R.id.sendMessage);
            if ((actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) && send != null && send.isEnabled()) {
                return send.performClick();
            }
            return false;
        };
    }

    public static void tintImage(ImageView imageView, int colorId) {
        DynamicBranding.tintImageView(imageView, DynamicBranding.resolveColor(imageView.getContext(), colorId));
    }

    public static void showDialingMenu(Fragment fragment, View view, Bundle data) {
        // The bundle is stored as a tag so that the context-menu handlers can read it back from
        // the view.
        view.setTag(R.id.data, data);
        showMediaMenu(fragment, view);
    }

    public static void showMediaMenu(Fragment fragment, View view) {
        // Registration must come before showContextMenu so that the fragment builds and handles
        // the menu that opens.
        fragment.registerForContextMenu(view);
        view.showContextMenu();
    }

    public static void showDialog(Activity activity, String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener positiveListener) {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, positiveListener).setNegativeButton(negative, null).show();
    }

    public static void showToast(Context context, String message, int duration) {
        // A null context is skipped, and no toast is shown.
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static void showProgress(Activity activity, String message) {
        // Any earlier dialog is dismissed first, so at most one is referenced. For a null or
        // finishing activity nothing is shown and the field stays null.
        hideProgress();
        if (activity != null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, message);
        }
    }

    public static void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes repeated calls harmless.
            progressDialog = null;
        }
    }

    public static void openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtil.getContext().startActivity(intent);
    }

    public static void sendEmail(Context context, String subject, String body, String to, String cc) {
        // A null recipient becomes an empty mailto: address. A cc, when given, is wrapped in a
        // one-element array, which is the form EXTRA_CC takes.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to != null ? to : "")))
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text is used as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void playSound(int rawId) {
        MediaPlayer player = MediaPlayer.create(AppUtil.getContext(), rawId);
        if (player != null) {
            // The player releases itself when playback completes. If create returns null, nothing
            // is played.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
