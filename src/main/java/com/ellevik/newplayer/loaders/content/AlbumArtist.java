/*
 * Immutable pair of a display name and a real name under one id, compared and hashed on all three
 * fields.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class AlbumArtist {
	public final long Id;
	public final String Name;
	public final String RealName;

	public AlbumArtist(long Id, String Name, String RealName) {
		this.Id = Id;
		this.Name = Name;
		this.RealName =	RealName;
	}

	@Override
	public int hashCode() {
		
		// The id is truncated to int and 31 is added, then each name's hash is added after
		// multiplying by 31, with null counting as 0.
		int result = (int) Id + 31;
		result = result * 31 + (Name == null ? 0 : Name.hashCode());
		result = result * 31 + (RealName == null ? 0 : RealName.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		
		if (o instanceof AlbumArtist) {
			final AlbumArtist lhs = (AlbumArtist) o;
			
			if (Id != lhs.Id)
				return false;
			if (!TextUtils.equals(Name, lhs.Name))
				return false;
			if (!TextUtils.equals(RealName, lhs.RealName))
				return false;
						
		} else 
			return false;

		return true;		
	}

	public String toString() {
		return Name;
	}
}
