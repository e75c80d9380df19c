/*
 * Stand-in for the cover-art plug-in, a separate app (package com.ellevik.coverdownloader) whose AlbumArtParser
 * coverart/CoverArtWorkerService loads through createPackageContext and calls by reflection. It answers with the
 * address of an image for an album or an artist under a base URL that the system property
 * "coverdownloader.baseurl" points at a server on this machine (http://localhost:8080 when it is not set).
 */
package com.ellevik.coverdownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlbumArtParser {

	private static String base() {
		return System.getProperty("coverdownloader.baseurl", "http://localhost:8080");
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	public String getImage(String artist, String album) throws UnsupportedEncodingException {
		return base() + "/album/" + encode(artist) + "/" + encode(album) + ".png";
	}

	public String getArtistImage(String artist) throws UnsupportedEncodingException {
		return base() + "/artist/" + encode(artist) + ".png";
	}
}
