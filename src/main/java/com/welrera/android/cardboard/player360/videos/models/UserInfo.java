/*
 * Holds a user ID and a password, both set in the constructor and afterwards exposed only through
 * getters.
 */
package com.welrera.android.cardboard.player360.videos.models;

public class UserInfo {
    private String userID;
    private String pswd;

    public UserInfo(String userID, String pswd) {
        this.userID = userID;
        this.pswd = pswd;
    }

    public String getUserID() {
        return userID;
    }

    public String getPswd() {
        return pswd;
    }
}
