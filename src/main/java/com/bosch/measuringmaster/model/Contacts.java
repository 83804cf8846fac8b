/*
 * Collects one contact's name and lists of phone numbers, e-mail addresses and postal addresses.
 * The lists start as empty ArrayLists, so their getters give null only after a setter was handed
 * null.
 */
package com.bosch.measuringmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact from the phone's address book: name, phone numbers, e-mail addresses and postal
 * addresses. The lists start empty.
 */
public class Contacts {

    /**
     * The id has a setter but no getter here.
     */
    private String id;
    private String name;
    private List<String> phoneList = new ArrayList<>();
    private List<String> emailList = new ArrayList<>();
    private List<ContactPersonAddress> addressList = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the contact's own list, not a copy, so adding to it changes the contact.
     */
    public List<String> getPhoneList() {
        return phoneList;
    }

    /**
     * Keeps the given list object itself, so later changes to that list show in the contact.
     */
    public void setPhoneList(List<String> phoneList) {
        this.phoneList = phoneList;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList;
    }

    public List<ContactPersonAddress> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<ContactPersonAddress> addressList) {
        this.addressList = addressList;
    }
}
