// Stand-in for the Play services Cast framework's media info (the framework is not served here).
package com.google.android.gms.cast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaDetails;

/**
 * What a load hands the Cast device: the content URL and type, its metadata, duration (-1 when
 * unknown), tracks, custom data and HLS segment formats. Ad, entity and credential parts are not
 * kept: the app sends none.
 */
public final class MediaInfo {
	public final String contentId;
	public final int streamType;
	public final String contentType;
	public final MediaDetails metadata;
	public long streamDuration;
	public final List<MediaTrack> tracks;

	/** The custom data, parsed from the string given; null when absent or not a JSON object. */
	public final JSONObject customData;

	public final String hlsSegmentFormat;
	public final String hlsVideoSegmentFormat;

	/**
	 * Text track style, ad breaks and clips, entity, vmapAdsRequest, start time, ATV entity and
	 * content URL are dropped here, whereas the Cast framework's MediaInfo keeps them.
	 */
	public MediaInfo(String contentId, int streamType, String contentType, MediaDetails metadata,
			long streamDuration, List<MediaTrack> tracks, Object textTrackStyle, String customData, List<?> adBreaks,
			List<?> adBreakClips, String entity, Object vmapAdsRequest, long startAbsoluteTime, String atvEntity,
			String contentUrl, String hlsSegmentFormat, String hlsVideoSegmentFormat) {
		this.contentId = contentId;
		this.streamType = streamType;
		this.contentType = contentType;
		this.metadata = metadata;
		this.streamDuration = streamDuration;
		this.tracks = tracks;
		JSONObject parsed = null;
		if (customData != null) {
			try {
				parsed = new JSONObject(customData);
			} catch (JSONException e) {
				parsed = null;
			}
		}
		this.customData = parsed;
		this.hlsSegmentFormat = hlsSegmentFormat;
		this.hlsVideoSegmentFormat = hlsVideoSegmentFormat;
	}
}
