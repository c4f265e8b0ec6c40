/*
 * Serializable contact record with ids, name parts, a number, optional status text and a presence
 * string. Only contactId and jid have setters here. Contacts are put into Bundles as Serializable
 * values, for example as participant lists.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class Contact implements Serializable {

    private String contactId;
    private String jid;
    private String firstName;
    private String lastName;
    private String number;
    private StatusInfo statusInfo;
    private String presence;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNumber() {
        return number;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public String getPresence() {
        return presence;
    }

    /**
     * Must be Serializable too, or serializing a Contact that holds status info would fail with
     * NotSerializableException.
     */
    public static class StatusInfo implements Serializable {

        private String statusText;

        public String getStatusText() {
            return statusText;
        }
    }
}
