/*
 * Read-only holder for a pre-chat form's contact fields; with no setters, each field stays null
 * unless something writes the fields directly.
 */
package com.mitanix.dimelosdk.Models;

/**
 * The identity half of the pre-chat form payload; field names are the JSON keys.
 */
public class RcPreChatFormData {

    private String firstname;
    private String lastname;
    private String company;
    private String email;
    /**
     * The phone fields keep snake_case names, yet their getters are getHomePhone and
     * getMobilePhone.
     */
    private String home_phone;
    private String mobile_phone;

    public RcPreChatFormData() {

    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getHomePhone() {
        return home_phone;
    }

    public String getMobilePhone() {
        return mobile_phone;
    }
}
