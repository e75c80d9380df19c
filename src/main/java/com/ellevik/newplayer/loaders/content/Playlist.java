/*
 * Immutable playlist identified by id and name, with two negative id constants defined alongside;
 * equality and the hash use only id and name.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class Playlist {
	public static final long RECENTLY_ADDED_PLAYLIST = -1;
	public static final long NET_RADIO_PLAYLIST = -2;

	public final long Id;
	public final String Name;

	public Playlist(long id, String Name) {
		this.Id = id;
		this.Name = Name;
	}

	@Override
	public int hashCode() {

		// For example, Id 1 with the name "a" hashes to (1+31)*31 + 97 = 1089.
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

		if (o instanceof Playlist) {
			final Playlist lhs = (Playlist) o;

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
