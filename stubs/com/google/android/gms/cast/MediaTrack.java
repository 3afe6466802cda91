// Stand-in for the Play services Cast framework's media track (the framework is not served here).
package com.google.android.gms.cast;

import java.util.List;

import org.json.JSONObject;

/**
 * One track of a media item, such as a subtitle file: type 1 is text, subtype 1 subtitles.
 */
public final class MediaTrack {
	public final long id;
	public final int type;
	public final String contentId;
	public final String contentType;
	public final String name;
	public final String language;
	public final int subtype;

	/**
	 * Roles and custom data are dropped here, whereas Cast's MediaTrack keeps both.
	 */
	public MediaTrack(long id, int type, String contentId, String contentType, String name, String language,
			int subtype, List<String> roles, JSONObject customData) {
		this.id = id;
		this.type = type;
		this.contentId = contentId;
		this.contentType = contentType;
		this.name = name;
		this.language = language;
		this.subtype = subtype;
	}
}
