/*
 * Chat message that is also a ChatItem for list adapters and is carried between screens inside
 * Bundles as a Serializable. It holds routing addresses, guest name parts, the body, a creation
 * time, a direction flag, a send status and two member lists. The copy constructor copies every
 * field and gives the copy its own member lists, so adding or removing entries on one bean leaves
 * the other's lists unchanged. The Member and JID elements themselves are shared between the two.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.models.ChatItem;

public class MessageBean implements ChatItem, Serializable {

    /**
     * Send status codes kept in status. ChatAdapter shows the error icon only for STATUS_FAILED. A
     * new bean's status is 0, which equals STATUS_SENDING.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_READ = 2;

    private String msgId;
    private String windowId;
    private String domain;
    private String type;
    private String customType;
    private String from;
    private String to;
    private String contactId;
    private String participant;
    private String guestFirst;
    private String guestLast;
    private String body;
    private String lang;
    private long createdTs;
    private boolean isSender;
    private int status;
    /**
     * Both lists are null until assigned. Only members has a setter; memberList is filled by the
     * copy constructor.
     */
    private List<Member> memberList;
    private List<JID> members;

    public MessageBean() {
    }

    public MessageBean(MessageBean other) {
        msgId = other.msgId;
        windowId = other.windowId;
        domain = other.domain;
        type = other.type;
        customType = other.customType;
        from = other.from;
        to = other.to;
        contactId = other.contactId;
        participant = other.participant;
        guestFirst = other.guestFirst;
        guestLast = other.guestLast;
        body = other.body;
        lang = other.lang;
        createdTs = other.createdTs;
        isSender = other.isSender;
        status = other.status;
        // A null list stays null instead of becoming empty, so readers of the copy must still
        // check for null.
        memberList = other.memberList != null ? new ArrayList<>(other.memberList) : null;
        members = other.members != null ? new ArrayList<>(other.members) : null;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getParticipant() {
        return participant;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Member> getMemberList() {
        return memberList;
    }

    public List<JID> getMembers() {
        return members;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up here.
     */
    public void setMembers(List<JID> members) {
        this.members = members;
    }
}
