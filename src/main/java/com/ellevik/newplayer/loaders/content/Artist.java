/*
 * Immutable artist record whose equality and hash use only id and name, so two instances with
 * different album or track counts still compare equal.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class Artist {
	public final long Id;
	public final String Name;
	public final int NumberOfAlbums;
	public final int NumberOfTracks;

	public Artist(long Id, String Name, int NumberOfAlbums,
			int NumberOfTracks) {
		this.Id = Id;
		this.Name = Name;
		this.NumberOfAlbums = NumberOfAlbums;
		this.NumberOfTracks = NumberOfTracks;
	}

	@Override
	public int hashCode() {
		
		// The counts are left out of the hash to stay consistent with equals; for example, Id 2
		// with a null Name gives (2+31)*31 = 1023.
		int result = (int) Id + 31;
		result = result * 31 + (Name == null ? 0 : Name.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		
		if (o instanceof Artist) {
			final Artist lhs = (Artist) o;
			
			if (Id != lhs.Id)
				return false;
			if (!TextUtils.equals(Name, lhs.Name))
				return false;
			
		} else 
			return false;

		return true;
	}

	public String toString() {
		return Name;
	}
}
