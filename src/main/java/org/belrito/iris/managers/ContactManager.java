/*
 * Keeps the current contact list in memory, keyed by lower-cased contact id in server order. After
 * each refresh it tells MessageManager's observers about each contact. Lookups work by id, by jid,
 * number or display name, or by SMS number.
 */
package org.belrito.iris.managers;

import android.net.Uri;

import com.driveuc.connect.and.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.Utility;

public class ContactManager {

    private static ContactManager instance;

    private final Map<String, Contact> contacts = new LinkedHashMap<>();

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * Replaces the whole list under the lock, then sends one change notification per contact
     * outside it, each carrying the encoded contact id as a query parameter.
     */
    public void setContacts(List<Contact> list) {
        synchronized (this) {
            contacts.clear();
            for (Contact contact : list) {
                contacts.put(contact.getContactId().toLowerCase(), contact);
            }
        }
        for (Contact contact : list) {
            MessageManager.getInstance().notifyChange(Uri.parse(AppUtil.getContext().getString(R.string.contactsupdate)
                    + "?contactId=" + Uri.encode(contact.getContactId())));
        }
    }

    /**
     * Case-insensitive because keys are stored lower-cased; a null id gives null.
     */
    public synchronized Contact getContact(String contactId) {
        return contactId != null ? contacts.get(contactId.toLowerCase()) : null;
    }

    /**
     * Returns the first contact in list order whose jid or display name matches ignoring case, or
     * whose number matches exactly; value must not be null.
     */
    public synchronized Contact findContact(String value) {
        for (Contact contact : contacts.values()) {
            if (value.equalsIgnoreCase(contact.getJid()) || value.equals(contact.getNumber())
                    || value.equalsIgnoreCase(Utility.getDisplayName(contact))) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Exact number match only; a null number finds nothing.
     */
    public synchronized Contact getSmsContact(String number) {
        for (Contact contact : contacts.values()) {
            if (number != null && number.equals(contact.getNumber())) {
                return contact;
            }
        }
        return null;
    }
}
