/*
 * Runs on the task's worker thread. It builds the status-page address from the stream URL, fetches
 * it with a browser User-Agent and ten-second timeouts, strips HTML tags and parses the seven
 * comma-separated fields into a TrackResult. Each failure stores one of TrackLoader's ERROR_ codes
 * in the inherited failure field and returns null.
 */
package com.draviren.djkumatiemak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host and port:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastMetadataTask extends MetadataLoadTask<String> {
	public ShoutcastMetadataTask(Listener listener) {
		super(listener);
	}

	public ShoutcastMetadataTask(TrackLoader.LoadListener loadListener) {
		super(loadListener);
	}

	@Override
	protected TrackResult doInBackground(String... uris) {
		// This is set before anything can fail, so even a malformed address reports which uri
		// failed.
		failedUri=uris[0];
		String page;
		try {
			URL stream=new URL(uris[0]);
			HttpURLConnection connection=(HttpURLConnection)new URL(stream.getProtocol(),stream.getHost(),stream.getPort(),"/7.html").openConnection();
			// Shoutcast servers answer browsers with the status page and players with the stream.
			connection.setRequestProperty("User-Agent","Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// Any non-200 reply means no status page, which is kept apart from an unreachable
				// host.
				if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
					failure=TrackLoader.ERROR_NO_STATUS_PAGE;
					return null;
				}
				try (InputStream in=connection.getInputStream()) {
					ByteArrayOutputStream body=new ByteArrayOutputStream();
					byte[] buffer=new byte[4096];
					// Reading stops at the end, on cancel, or once 64 KiB are buffered; the last
					// chunk may go a little past that.
					for (int n=in.read(buffer);n>0 && body.size()<65536 && !isCancelled();n=in.read(buffer)) body.write(buffer,0,n);
					page=body.toString(StandardCharsets.UTF_8.name());
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException|IllegalArgumentException e) {
			failure=TrackLoader.ERROR_UNREACHABLE;
			return null;
		}
		// A limit of 7 keeps commas inside the title, so "5,1,9,100,7,128,A, B" gives the title
		// "A, B".
		String[] fields=page.replaceAll("<[^>]*>","").trim().split(",",7);
		try {
			TrackResult result=new TrackResult();
			result.currentListeners=Integer.parseInt(fields[0].trim());
			result.status=Integer.parseInt(fields[1].trim());
			result.peakListeners=Integer.parseInt(fields[2].trim());
			result.maxListeners=Integer.parseInt(fields[3].trim());
			result.uniqueListeners=Integer.parseInt(fields[4].trim());
			result.bitrate=Integer.parseInt(fields[5].trim());
			result.songTitle=fields[6].trim();
			return result;
		} catch (NumberFormatException|ArrayIndexOutOfBoundsException e) {
			failure=TrackLoader.ERROR_NOT_A_STATUS_PAGE;
			return null;
		}
	}
}
