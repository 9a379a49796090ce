/*
 * Gson model pairing a user id with a balance, both boxed, so either stays null when missing from
 * the JSON.
 */
package com.garmeto.garmeto.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserBalance {

    @Expose
    @SerializedName("balance")
    private Float balance;
    @Expose
    @SerializedName("user_id")
    private Integer userId;

    /**
     *
     * @return
     * The balance
     */
    public Float getBalance() {
        // Unboxing this into a float throws a NullPointerException when the balance was absent.
        return balance;
    }

    /**
     *
     * @param balance
     * The balance
     */
    public void setBalance(Float balance) {
        // Only the balance can be changed after parsing, and the user id stays as parsed.
        this.balance = balance;
    }

    /**
     *
     * @return
     * The userId
     */
    public Integer getUserId() {
        return userId;
    }
}
