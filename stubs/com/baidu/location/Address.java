// Stand-in for the Baidu Location SDK's Address: the text of a fix's address, empty when none is known.
package com.baidu.location;

public class Address {
    public final String address;

    Address(String address) {
        this.address = address;
    }
}
