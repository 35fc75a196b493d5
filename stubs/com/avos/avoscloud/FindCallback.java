// Stand-in for the LeanCloud SDK and its server (none can be had here): a callback, delivered on the main thread.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T> {
    public abstract void done(List<T> list, AVException e);
}
