/*
 * Immutable value type for an album, with equality and hashing over id, name, artist and year; two
 * null names compare equal through TextUtils.equals.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class Album {
	public static final long RECENTLY_ADDED_PLAYLIST = -1;
	
	public final long Id;
	public final String Name;
	public final String Artist;
	public final long Year;

	public Album(long Id, String Name, String Artist, long Year) {
		this.Id = Id;
		this.Name = Name;
		this.Artist = Artist;
		this.Year = Year;
	}

	@Override
	public int hashCode() {
		
		// Id and Year are truncated to int. For example, Id 5 with both names null and Year 2000
		// gives 36, then 1116, then 34596, then 34596*31+2000 = 1074476.
		int result = (int) Id + 31;
		result = result * 31 + (Name == null ? 0 : Name.hashCode());
		result = result * 31 + (Artist == null ? 0 : Artist.hashCode());
		result = result * 31 + (int)Year;
		
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		
		if (o instanceof Album) {
			final Album lhs = (Album) o;
			
			if (Id != lhs.Id)
				return false;
			if (!TextUtils.equals(Name, lhs.Name))
				return false;
			if (!TextUtils.equals(Artist, lhs.Artist))
				return false;
			if (Year != lhs.Year)
				return false;
			
		} else 
			return false;

		return true;
	}

	public String toString() {
		return Name;
	}
}
