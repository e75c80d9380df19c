/*
 * Implements DataSource for one track as a URI plus a file path that may be given up front or
 * resolved later. resolve fills the path once through MusicUtils.resolvePath and does nothing once
 * a path is known.
 */
package com.ellevik.newplayer;

import android.content.Context;

import com.ellevik.newplayer.audio.myplayer.DataSource;
import com.ellevik.newplayer.classes.MusicUtils;

final class PathUriDataSource implements DataSource {
     private final String uri;
     private final boolean isLocal;
     /**
      * Volatile, so a path written by resolve on one thread is seen by getPath on another.
      */
     private volatile String path;

     public PathUriDataSource(String uri, String path, boolean isLocal) {
         this.uri = uri;
         this.path = path;
         this.isLocal = isLocal;
     }

     @Override
     public String getPath() {
         return path;
     }

     @Override
     public boolean isLocal() {
         return isLocal;
     }

     @Override
     public void resolve(Context context) {
         if (path != null)
             return;
         // If resolvePath gives null, the path stays null and the next resolve call tries again.
         path = MusicUtils.resolvePath(context, uri);
     }

     @Override
     public String getURI() { return uri; }

     @Override
     public String toString() {
        return "Source: " + uri + " path: " + path + " local: " + isLocal;
     }
 }
