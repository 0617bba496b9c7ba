package com.renrodor.podcast;

/**
 * What a stream's server or a file's metadata tells about a track: the server's status and
 * listener counts, the bitrate (kbit/s) and the song title. {@link #empty()} stands for "nothing
 * known".
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	/** Non-zero when the stream is up. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one instance that means no information. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}
}
