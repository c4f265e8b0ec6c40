/*
 * Serializable holder for one address. The no-argument constructor leaves the address null.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class Member implements Serializable {

    private String address;

    public Member() {
    }

    public Member(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
