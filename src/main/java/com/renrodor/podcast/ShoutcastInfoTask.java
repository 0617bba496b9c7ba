package com.renrodor.podcast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from its server's plain status page, /7.html on the stream's
 * host and port, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	public ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// The server answers a media player with the stream itself, a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return TrackInfo.empty();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			for(int n; (n = in.read(buffer)) != -1 && body.size() < 8192; )
				body.write(buffer, 0, n);
			in.close();
			return parse(body.toString("UTF-8"));
		} catch(Exception e) {
			return TrackInfo.empty();
		} finally {
			if(connection != null)
				connection.disconnect();
		}
	}

	// The page's text without its tags, split at the first six commas (the title may hold commas).
	static TrackInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return TrackInfo.empty();
		try {
			TrackInfo info = new TrackInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.setSongTitle(fields[6].trim());
			return info;
		} catch(NumberFormatException e) {
			return TrackInfo.empty();
		}
	}
}
