// Stand-in for the LeanCloud SDK and its server (none can be had here): a callback, delivered on the main thread.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
