/*
 * Immutable track record plus a mutable Builder that loaders fill field by field. Builder.build
 * passes the builder to a private constructor that copies every field, so one builder can be reset
 * and reused for many tracks. Equality covers id, name and artist, while the hash covers only id
 * and name. The static equal helper compares only references.
 */
package com.ellevik.newplayer.loaders.content;

import android.text.TextUtils;

public final class Track {
	
	public final long Id;
	public final String Name;
	public final String FilePath;
	public final String Artist;
	public final String Album;
	public final long Duration;
	public final long ArtistID;
	public final long AlbumID;
	public final boolean isPodcast;
	public final int TrackNumber;
	public final int Position;
	public final long PlayListEntryID;
	public final long Bookmark;
		
	/**
	 * Package-private constructor for code in this package that already has all thirteen values;
	 * each argument maps one to one onto the field of the same position.
	 */
	Track(long Id, String Name, String FilePath, String Artist,
			String Album, long Duration, long ArtistID,
			long AlbumID, boolean isPodcast, int TrackNumber, int Position, long PlayListEntryId, long BookMark) {
		this.Id = Id;
		this.Name = Name;
		this.FilePath = FilePath;
		this.Artist = Artist;
		this.Album = Album;
		this.Duration = Duration;
		this.ArtistID = ArtistID;
		this.AlbumID = AlbumID;
		this.isPodcast = isPodcast;
		this.TrackNumber = TrackNumber;
		this.Position = Position;
		this.PlayListEntryID = PlayListEntryId;
		this.Bookmark = BookMark;
		
		
	}
	
	/**
	 * Copies every builder field; a later reset only reassigns the builder's own fields, so the
	 * new Track is unaffected.
	 */
	private Track(Builder Builder) {
		this.Id = Builder.Id;
		this.Name = Builder.Name;
		this.FilePath = Builder.Path;
		this.Artist = Builder.Artist;
		this.Album = Builder.Album;
		this.Duration = Builder.Duration;
		this.ArtistID = Builder.ArtistID;
		this.AlbumID = Builder.AlbumID;
		this.isPodcast = Builder.isPodcast;
		this.TrackNumber = Builder.TrackNumber;
		this.Position = Builder.Position;
		this.PlayListEntryID = Builder.PlayListEntryID;
		this.Bookmark = Builder.bookmark;
	}
	
	@Override
	public int hashCode() {
		
		// Artist is left out of the hash, which still agrees with equals, since tracks that are
		// equal under equals share id and name.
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
		
		if (o instanceof Track) {
			final Track lhs = (Track) o;
			
			if (Id != lhs.Id)
				return false;
			if (!TextUtils.equals(Name, lhs.Name))
				return false;
			if (!TextUtils.equals(Artist, lhs.Artist))
				return false;
		} else 
			return false;

		return true;		
	}
	
	/**
	 * Returns true only when both arguments are null or both are the same object; two distinct
	 * tracks with identical fields give false.
	 */
	public static final boolean equal(Track lhs, Track rhs) {
		if(lhs == null )
			return rhs == null;
		else {
			if (lhs == rhs)
				return true;
		}
		
		return false;
	}
	
	public String toString() {
		return Name;
	}
	
	public static final class Builder {
		long Id;
		long Duration;
		long ArtistID;
		long AlbumID;
		boolean isPodcast;
		String Name;
		String Artist;
		String Album;
		String Path;
		int TrackNumber;
		int Position;
		long PlayListEntryID;
		long bookmark;
		
		{
			Id = -1;
			ArtistID = -1;
			AlbumID = -1;
			Position = -1;
			PlayListEntryID = -1;
		}
		
		/**
		 * Only id, name and path are required; every other field keeps the defaults above until
		 * its setter is called.
		 */
		public Builder(long Id, String Name, String Path) {
			this.Id = Id;
			this.Name = Name;
			this.Path = Path;
		}
		
		/**
		 * Each setter returns the same builder so calls can be chained, as in
		 * setArtistID(..).setDuration(..).
		 */
		public Builder setArtist(String artist) {
			this.Artist = artist;
			return this;
		}
		
		public Builder setAlbum(String album) {
			this.Album = album;
			return this;
		}
		
		public Builder setDuration(long Duration) {
			this.Duration = Duration;
			return this;
		}
		
		public Builder setArtistID(long ID) {
			this.ArtistID = ID;
			return this;
		}
		
		public Builder setAlbumID(long ID) {
			this.AlbumID = ID;
			return this;
		}
		
		public Builder setPodcats(boolean isPodcats) {
			this.isPodcast = isPodcats;
			return this;
		}
		
		public Builder setTrackNumber(int TrackNumber) {
			this.TrackNumber = TrackNumber;
			return this;
		}
		public Builder setPosition(int position) {
			this.Position = position;
			return this;
		}
		
		public Builder setPlaylistEntyID(long ID) {
			this.PlayListEntryID = ID;
			return this;
		}
		
		public Builder setBookmark(long bookmark) {
			this.bookmark = bookmark;
			return this;
		}
		
		/**
		 * Restores exactly the state a new Builder(Id, Name, Path) would have, so a reused builder
		 * carries nothing over from the previous track.
		 */
		public Builder reset(long Id, String Name, String Path) {
			this.Id = Id;
			this.Name = Name;
			this.Path = Path;
			Artist = null;
			Album = null;
			Duration = 0;
			ArtistID = -1;
			AlbumID = -1;
			isPodcast = false;
			TrackNumber = 0;
			Position = -1;
			PlayListEntryID = -1;
			bookmark = 0;
			return this;
		}
		
		/**
		 * Each call creates a new Track, so calling it twice gives two distinct objects that are
		 * equal under equals but not under equal.
		 */
		public Track build() {
			return new Track(this);
		}
	}
}
