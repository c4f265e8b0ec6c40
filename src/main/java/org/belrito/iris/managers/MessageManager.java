/*
 * Holds all chat messages in memory, keyed by msgId in arrival order, and notifies registered
 * ContentObservers when they change. saveMessages fills in missing ids, windows and contacts, and
 * both UmsClient polling and sending store messages through it. The read methods group messages by
 * window id. Deleted windows are remembered in removedChats until a new message for that window
 * arrives.
 */
package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;

import com.driveuc.connect.and.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.Utility;

public class MessageManager {

    private static MessageManager instance;

    private final Map<String, MessageBean> messages = new LinkedHashMap<>();
    /**
     * Windows deleted by deleteChat; a window leaves this set as soon as any message for it is
     * saved again.
     */
    private final Set<String> removedChats = new HashSet<>();
    /**
     * Keyed by name, so registering a second observer under the same name replaces the first.
     */
    private final Map<String, ContentObserver> observers = new HashMap<>();

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public synchronized MessageBean getMessage(String msgId) {
        return msgId != null ? messages.get(msgId) : null;
    }

    public void saveMessage(MessageBean message) {
        saveMessages(Collections.singletonList(message));
    }

    /**
     * A message with an existing msgId replaces the stored one. Missing fields are derived: an
     * incoming chat or SMS message gets From as its window and any other message gets To; the
     * contact is To when Utility.isOwnMessage holds and From otherwise. Example: an SMS from A to
     * B that is not own gets window A and contact A.
     */
    public void saveMessages(List<MessageBean> list) {
        synchronized (this) {
            for (MessageBean message : list) {
                if (message.getMsgId() == null) {
                    message.setMsgId(UUID.randomUUID().toString());
                }
                if (message.getWindowId() == null) {
                    boolean oneToOne = "chat".equalsIgnoreCase(message.getType()) || "SMS".equalsIgnoreCase(message.getType());
                    message.setWindowId(oneToOne && !Utility.isOwnMessage(message) ? message.getFrom() : message.getTo());
                }
                if (message.getContactId() == null) {
                    message.setContactId(Utility.isOwnMessage(message) ? message.getTo() : message.getFrom());
                }
                messages.put(message.getMsgId(), message);
                removedChats.remove(message.getWindowId());
            }
        }
        // Notifies outside the lock so observers can call back into this manager.
        notifyChange(R.string.messageupdate);
    }

    /**
     * Window ids compare ignoring case; the copy is sorted oldest first, and a null windowId
     * matches nothing.
     */
    public synchronized List<MessageBean> getMessages(String windowId) {
        List<MessageBean> result = new ArrayList<>();
        for (MessageBean message : messages.values()) {
            if (message.getWindowId() != null && message.getWindowId().equalsIgnoreCase(windowId)) {
                result.add(message);
            }
        }
        result.sort(Comparator.comparingLong(MessageBean::getCreatedTs));
        return result;
    }

    /**
     * Keeps the newest message per window; with equal timestamps the later one in arrival order
     * wins because of <=. The result is sorted newest first.
     */
    public synchronized List<MessageBean> getRecentChats() {
        Map<String, MessageBean> latest = new HashMap<>();
        for (MessageBean message : messages.values()) {
            MessageBean current = latest.get(message.getWindowId());
            if (current == null || current.getCreatedTs() <= message.getCreatedTs()) {
                latest.put(message.getWindowId(), message);
            }
        }
        List<MessageBean> result = new ArrayList<>(latest.values());
        result.sort((a, b) -> Long.compare(b.getCreatedTs(), a.getCreatedTs()));
        return result;
    }

    /**
     * Counts incoming messages whose status is still STATUS_SENT; updateStatus with any other
     * status takes them out of the count.
     */
    public synchronized int getUnreadCount(String windowId) {
        int count = 0;
        for (MessageBean message : getMessages(windowId)) {
            if (!message.isSender() && message.getStatus() == MessageBean.STATUS_SENT) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes only incoming messages and sends no change notification.
     */
    public void updateStatus(String windowId, int status) {
        synchronized (this) {
            for (MessageBean message : getMessages(windowId)) {
                if (!message.isSender()) {
                    message.setStatus(status);
                }
            }
        }
    }

    /**
     * Collects the chat before locking, removes it and marks the window removed, then notifies.
     * Returns how many messages were deleted; for example, an empty window gives 0 and is still
     * marked removed.
     */
    public int deleteChat(String windowId) {
        List<MessageBean> chat = getMessages(windowId);
        synchronized (this) {
            for (MessageBean message : chat) {
                messages.remove(message.getMsgId());
            }
            removedChats.add(windowId);
        }
        notifyChange(R.string.messageupdate);
        return chat.size();
    }

    public synchronized boolean isChatRemoved(String windowId) {
        return removedChats.contains(windowId);
    }

    public synchronized void registerObserver(String name, ContentObserver observer) {
        observers.put(name, observer);
    }

    public synchronized void unregisterObserver(String name) {
        observers.remove(name);
    }

    public void notifyChange(int uriId) {
        notifyChange(Uri.parse(AppUtil.getContext().getString(uriId)));
    }

    /**
     * Copies the observers under the lock and dispatches outside it, so an observer may register
     * or unregister during dispatch.
     */
    public void notifyChange(Uri uri) {
        List<ContentObserver> targets;
        synchronized (this) {
            targets = new ArrayList<>(observers.values());
        }
        for (ContentObserver observer : targets) {
            observer.dispatchChange(false, uri);
        }
    }
}
