/*
 * Immutable genre holding an id and a name; equality and the hash both use only those two fields,
 * and toString returns the name, which may be null.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class Genre {
	public final long Id;
	public final String Name;

	public Genre(long id, String Name) {
		this.Id = id;
		this.Name = Name;
	}
	@Override
	public int hashCode() {
		
		// For example, Id 0 with a null Name hashes to 31*31 = 961.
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
		
		if (o instanceof Genre) {
			final Genre lhs = (Genre) o;
			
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
