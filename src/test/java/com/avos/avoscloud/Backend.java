package com.avos.avoscloud;

/** Test helper: empties the LeanCloud stand-in's tables and logs out, so each test starts afresh. */
public class Backend {
    public static void reset() {
        AVObject.STORE.clear();
        AVUser.logOut();
    }
}
