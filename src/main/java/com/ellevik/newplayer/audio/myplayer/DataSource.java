/*
 * Describes a media source: whether it is local, its URI and path, and a Context-based resolve
 * step.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.content.Context;

public interface DataSource {
    public boolean isLocal();

    public String getURI();

    public String getPath();

    public void resolve(Context c);
}
