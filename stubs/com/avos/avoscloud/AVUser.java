// Stand-in for the LeanCloud SDK and its server (none can be had here): a row of "_User", and the sign-in
// service as a plain stand-in (sign up, log in by mobile phone number, the current user, log out, and a
// password change). Passwords are kept apart from the rows, so no query returns them.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVUser extends AVObject {
    private static final Map<String, String> PASSWORDS = new HashMap<>();
    private static AVUser current;
    private String password;

    public AVUser() {
        super("_User");
    }

    /**
     * Held only in memory here and lost with the process; LeanCloud keeps the signed-in user on
     * the device across restarts.
     */
    public static AVUser getCurrentUser() {
        return current;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<AVUser>("_User");
    }

    public static void logOut() {
        current = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * No username or password is required here; LeanCloud refuses a sign-up missing either.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        AVException error = null;
        for (Map<String, Object> row : table("_User").values()) {
            if (getUsername() != null && getUsername().equals(row.get("username"))) {
                error = new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
            }
        }
        if (error == null) {
            error = save();
        }
        if (error == null) {
            PASSWORDS.put(getObjectId(), password);
            current = this;
        }
        final AVException e = error;
        deliver(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public static void loginByMobilePhoneNumberInBackground(String mobilePhoneNumber, String password,
            final LogInCallback<AVUser> callback) {
        AVUser user = null;
        for (Map.Entry<String, Map<String, Object>> row : table("_User").entrySet()) {
            if (mobilePhoneNumber.equals(row.getValue().get("mobilePhoneNumber"))
                    && password.equals(PASSWORDS.get(row.getKey()))) {
                user = (AVUser) copyOf("_User", row.getKey(), row.getValue());
            }
        }
        if (user != null) {
            current = user;
        }
        final AVUser u = user;
        deliver(new Runnable() {
            public void run() {
                callback.done(u, u != null ? null
                        : new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch."));
            }
        });
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword,
            final UpdatePasswordCallback callback) {
        final boolean ok = oldPassword.equals(PASSWORDS.get(getObjectId()));
        if (ok) {
            PASSWORDS.put(getObjectId(), newPassword);
        }
        deliver(new Runnable() {
            public void run() {
                callback.done(ok ? null
                        : new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The old password is wrong."));
            }
        });
    }
}
