/*
 * Builds the chat items for one window from MessageManager's messages, skipping any whose body is
 * null or empty. The list is published through a single LiveData that each call overwrites, so
 * observers always see the window most recently requested.
 */
package org.belrito.iris.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.models.ChatItem;

public class ChatViewModel extends ViewModel {

    private final MutableLiveData<List<ChatItem>> messages = new MutableLiveData<>();

    public LiveData<List<ChatItem>> getMessages(String windowId) {
        // The list is rebuilt from scratch on each call. setValue requires the main thread.
        List<ChatItem> items = new ArrayList<>();
        for (MessageBean message : MessageManager.getInstance().getMessages(windowId)) {
            if (!TextUtils.isEmpty(message.getBody())) {
                items.add(message);
            }
        }
        messages.setValue(items);
        return messages;
    }
}
