/*
 * Holds the five parts of a postal address as plain strings with getters and setters; every part
 * is null until its setter runs, and no setter checks or trims what it gets.
 */
package com.bosch.measuringmaster.model;

/**
 * A postal address of a contact from the phone's address book.
 */
public class ContactPersonAddress {

    /**
     * Any part may be null or empty, so code that joins the parts into one line has to check each
     * one.
     */
    private String street;
    private String poBoxNumber;
    private String postalCode;
    private String city;
    private String country;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPoBoxNumber() {
        return poBoxNumber;
    }

    public void setPoBoxNumber(String poBoxNumber) {
        this.poBoxNumber = poBoxNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
