package com.draviren.djkumatiemak;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track, and the shuffle and repeat modes that decide which
 * track comes next.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a press of next; TRACK_ENDED the end of the track playing. */
	public enum AdvanceMode { MANUAL, TRACK_ENDED }

	/** The playlist's path, which is also its asset folder. */
	public String id;
	public String name;
	public String folder;
	public String author;
	public String infoEmail;
	public String website;
	public String copyright;
	public RepeatMode repeatMode=RepeatMode.OFF;
	public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState=AudioService.PlaybackState.Stopped;
	/** The arrays the playlist was built from, before its feeds were expanded. */
	public String[] files=new String[0];
	public String[] titles=new String[0];
	public String[] descriptions=new String[0];
	public String[] trackTypes=new String[0];

	private final List<AudioItem> items=new ArrayList<>();
	/** The play order while shuffling: a permutation of the item indexes. */
	private List<Integer> order;
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
	 */
	private int currentIndex=-1;

	/** True when the track types hold a podcast feed, which expanding the playlist replaces by its episodes. */
	public static boolean isExpandable(Context context,int typesArr,int filesArr) {
		Resources resources=context.getResources();
		String[] types=resources.getStringArray(typesArr);
		String[] files=resources.getStringArray(filesArr);
		// Only indexes present in both arrays are checked, so a type without a file is ignored.
		for (int i=0;i<types.length && i<files.length;i++) {
			if (AudioItem.Source.parse(types[i])==AudioItem.Source.FEED) return true;
		}
		return false;
	}

	/** Playlists hold no ids derived from other playlists, so there is nothing to bring up to date. */
	public static void refreshIds() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index>=0 && index<items.size();
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index)?items.get(index):null;
	}

	public String uriAt(int index) {
		AudioItem item=itemAt(index);
		return item!=null?item.uri:null;
	}

	public boolean isPlayable(int index) {
		AudioItem item=itemAt(index);
		return item!=null && item.isPlayable();
	}

	public int currentIndex() {
		return currentIndex;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex=isValidIndex(index)?index:-1;
	}

	public int indexOfItem(AudioItem item) {
		for (int i=0;i<items.size();i++) {
			if (AudioItem.isSame(items.get(i),item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i=0;uri!=null && i<items.size();i++) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/** The same playlist, possibly another copy of it: the same id and the same tracks in the same order. */
	public boolean matches(Playlist other) {
		if (other==null) return false;
		if (other==this) return true;
		// String.valueOf makes two null ids, or two null uris, compare equal.
		if (!String.valueOf(id).equals(String.valueOf(other.id)) || other.items.size()!=items.size()) return false;
		for (int i=0;i<items.size();i++) {
			if (!String.valueOf(items.get(i).uri).equals(String.valueOf(other.items.get(i).uri))) return false;
		}
		return true;
	}

	/** This very playlist object. */
	public boolean sameAs(Playlist other) {
		return other==this;
	}

	public boolean isIdenticalTo(Object other) {
		return other==this;
	}

	/** Draws a new play order that starts at the current track. */
	public void shuffle() {
		// The current track stays out of the draw and goes first, so a reshuffle never jumps away
		// from it. With no current track, every index is shuffled.
		order=new ArrayList<>();
		for (int i=0;i<items.size();i++) {
			if (i!=currentIndex) order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) order.add(0,currentIndex);
	}

	private int indexAtPosition(int position) {
		if (shuffleMode!=ShuffleMode.SHUFFLE) return position;
		// An order that is missing, or drawn for another number of items, is redrawn before use.
		if (order==null || order.size()!=items.size()) shuffle();
		return order.get(position);
	}

	private int positionOfCurrent() {
		if (shuffleMode!=ShuffleMode.SHUFFLE) return currentIndex;
		if (order==null || order.size()!=items.size()) shuffle();
		return order.indexOf(currentIndex);
	}

	/**
	 * Moves to the next track in play order. At the end of a track, ONE_TRACK plays it again; past
	 * the last track, ALL_TRACKS and ONE_TRACK start over, while OFF stops there. False when there
	 * is no next track.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) return false;
		// With no current track, the first in play order is chosen, whatever the modes.
		if (currentIndex==-1) {
			currentIndex=indexAtPosition(0);
			return true;
		}
		// ONE_TRACK keeps the same index at track end; a manual next still moves on.
		if (mode==AdvanceMode.TRACK_ENDED && repeatMode==RepeatMode.ONE_TRACK) return true;
		int position=positionOfCurrent()+1;
		if (position>=items.size()) {
			// With OFF, the current track stays as it was.
			if (repeatMode==RepeatMode.OFF) return false;
			// Clearing currentIndex first lets the new round's order start with any track.
			if (shuffleMode==ShuffleMode.SHUFFLE) {
				currentIndex=-1;
				shuffle();
			}
			position=0;
		}
		currentIndex=indexAtPosition(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first one only a repeat mode wraps round. */
	public boolean previous() {
		if (items.isEmpty()) return false;
		if (currentIndex==-1) {
			currentIndex=indexAtPosition(0);
			return true;
		}
		int position=positionOfCurrent()-1;
		if (position<0) {
			// Unlike advance(), wrapping here keeps the existing shuffle order.
			if (repeatMode==RepeatMode.OFF) return false;
			position=items.size()-1;
		}
		currentIndex=indexAtPosition(position);
		return true;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json=new JSONObject();
		json.put("id",id);
		json.put("name",name);
		json.put("folder",folder);
		json.put("author",author);
		json.put("infoEmail",infoEmail);
		json.put("website",website);
		json.put("copyright",copyright);
		json.put("repeatMode",repeatMode.name());
		json.put("shuffleMode",shuffleMode.name());
		// The shuffle order is not saved, so a loaded shuffling playlist draws a new one on first
		// use.
		json.put("currentIndex",currentIndex);
		JSONArray tracks=new JSONArray();
		for (AudioItem item:items) {
			JSONObject track=new JSONObject();
			track.put("title",item.title);
			track.put("description",item.description);
			track.put("uri",item.uri);
			track.put("artist",item.artist);
			track.put("album",item.album);
			track.put("year",item.year);
			track.put("source",item.source.name());
			tracks.put(track);
		}
		json.put("tracks",tracks);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist=new Playlist();
		// Missing text fields read as null. repeatMode, shuffleMode, tracks, and each uri and
		// source are required; an unknown mode or source name throws IllegalArgumentException.
		playlist.id=json.optString("id",null);
		playlist.name=json.optString("name",null);
		playlist.folder=json.optString("folder",null);
		playlist.author=json.optString("author",null);
		playlist.infoEmail=json.optString("infoEmail",null);
		playlist.website=json.optString("website",null);
		playlist.copyright=json.optString("copyright",null);
		playlist.repeatMode=RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode=ShuffleMode.valueOf(json.getString("shuffleMode"));
		JSONArray tracks=json.getJSONArray("tracks");
		for (int i=0;i<tracks.length();i++) {
			JSONObject track=tracks.getJSONObject(i);
			AudioItem item=new AudioItem(track.optString("title"),track.optString("description"),track.getString("uri"),AudioItem.Source.valueOf(track.getString("source")));
			// Missing title, description, artist, album or year read as empty strings.
			item.artist=track.optString("artist");
			item.album=track.optString("album");
			item.year=track.optString("year");
			playlist.items.add(item);
		}
		// Set after the tracks are in, because an index is kept only when it is valid for them; an
		// out-of-range index becomes -1.
		playlist.setCurrentIndex(json.optInt("currentIndex",-1));
		return playlist;
	}

	/**
	 * Builds a playlist from the four arrays of a screen (files, titles, descriptions, track
	 * types). Building replaces each podcast feed by the episodes of its RSS feed, fetched over
	 * HTTP; cancel() stops it.
	 */
	public static class PlaylistBuilder {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String playlistPath;
		public ExpandMode expandMode=ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode=RepeatMode.OFF;
		/** The class of the screen the playlist belongs to. */
		public String playlistId;
		public String author;
		public String infoEmail;
		public String website;
		public String copyright;
		/** Tracks to start from, ahead of those added: a playlist's own arrays. */
		public String[] files=new String[0];
		public String[] titles=new String[0];
		public String[] descriptions=new String[0];
		public String[] trackTypes=new String[0];

		private final String id;
		private final String name;
		private final List<String[]> entries=new ArrayList<>();
		private volatile State state=State.PENDING;
		private volatile HttpURLConnection connection;

		/**
		 * The context is not used; id and name stay null, so the id must come from playlistPath.
		 */
		public PlaylistBuilder(Context context) {
			this(null,null);
		}

		public PlaylistBuilder(String id,String name) {
			this.id=id;
			this.name=name;
		}

		public PlaylistBuilder addTracks(Context context,int files,int titles,int descriptions,int types) {
			Resources resources=context.getResources();
			return addTracks(resources.getStringArray(files),resources.getStringArray(titles),resources.getStringArray(descriptions),resources.getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files,String[] titles,String[] descriptions,String[] types) {
			for (int i=0;i<files.length;i++) {
				// files decides the count. Missing titles and descriptions become empty, and a
				// missing type becomes "asset".
				entries.add(new String[] {files[i],i<titles.length?titles[i]:"",i<descriptions.length?descriptions[i]:"",i<types.length?types[i]:"asset"});
			}
			return this;
		}

		/** Null when a feed could not be read, or when cancelled. */
		public Playlist build() {
			state=State.RUNNING;
			Playlist playlist=new Playlist();
			// playlistPath wins over the constructor id, and the name falls back to the id.
			playlist.id=playlistPath!=null?playlistPath:id;
			playlist.name=name!=null?name:playlist.id;
			playlist.folder=playlist.id;
			playlist.author=author;
			playlist.infoEmail=infoEmail;
			playlist.website=website;
			playlist.copyright=copyright;
			playlist.shuffleMode=shuffleMode;
			playlist.repeatMode=repeatMode;
			List<String[]> all=new ArrayList<>();
			// The preset arrays must be as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i=0;i<files.length;i++) all.add(new String[] {files[i],titles[i],descriptions[i],trackTypes[i]});
			all.addAll(entries);
			playlist.files=new String[all.size()];
			playlist.titles=new String[all.size()];
			playlist.descriptions=new String[all.size()];
			playlist.trackTypes=new String[all.size()];
			// These arrays keep the feed entries themselves, not their episodes.
			for (int i=0;i<all.size();i++) {
				playlist.files[i]=all.get(i)[0];
				playlist.titles[i]=all.get(i)[1];
				playlist.descriptions[i]=all.get(i)[2];
				playlist.trackTypes[i]=all.get(i)[3];
			}
			for (String[] entry:all) {
				AudioItem.Source source=AudioItem.Source.parse(entry[3]);
				if (source==AudioItem.Source.FEED && expandMode==ExpandMode.AUTOMATIC) {
					try {
						readFeed(entry[0],playlist.items);
					} catch (IOException|XmlPullParserException|RuntimeException e) {
						// A cancel disconnects the feed from another thread, which can surface as either kind.
						if (state!=State.CANCELLED) state=State.FAILED;
					}
				} else {
					playlist.items.add(new AudioItem(entry[1],entry[2],entry[0],source));
				}
				// Checked after every entry, so a cancel or a failed feed ends the build with
				// null.
				if (state!=State.RUNNING) return null;
			}
			state=State.DONE;
			return playlist;
		}

		private void readFeed(String url,List<AudioItem> into) throws IOException,XmlPullParserException {
			HttpURLConnection feed=(HttpURLConnection)new URL(url).openConnection();
			feed.setConnectTimeout(15000);
			feed.setReadTimeout(30000);
			connection=feed;
			// Checked after the connection is published, since a cancel that came earlier would
			// find no connection to disconnect.
			if (state==State.CANCELLED) throw new IOException("Cancelled");
			try (InputStream in=feed.getInputStream()) {
				XmlPullParser parser=Xml.newPullParser();
				parser.setInput(in,null);
				// Text is gathered per element: it is reset at each start tag and appended across
				// TEXT events, which may split one string.
				String title=null,description=null,enclosure=null,text="";
				boolean inItem=false;
				for (int event=parser.getEventType();event!=XmlPullParser.END_DOCUMENT;event=parser.next()) {
					String tag=parser.getName();
					if (event==XmlPullParser.START_TAG) {
						text="";
						if ("item".equals(tag)) {
							inItem=true;
							title=description=enclosure=null;
						} else if (inItem && "enclosure".equals(tag)) {
							enclosure=parser.getAttributeValue(null,"url");
						}
					} else if (event==XmlPullParser.TEXT) {
						text+=parser.getText();
					} else if (event==XmlPullParser.END_TAG && inItem) {
						// Title and description count only inside an item, so the channel's own
						// are skipped.
						if ("title".equals(tag)) title=text.trim();
						else if ("description".equals(tag)) description=text.trim();
						else if ("item".equals(tag)) {
							inItem=false;
							// Items without an enclosure url are skipped; the title or description
							// may be null.
							if (enclosure!=null) into.add(new AudioItem(title,description,enclosure,AudioItem.Source.REMOTE));
						}
					}
				}
			} finally {
				feed.disconnect();
				connection=null;
			}
		}

		public boolean isPending() {
			return state==State.PENDING;
		}

		public boolean isRunning() {
			return state==State.RUNNING;
		}

		public boolean isCancelled() {
			return state==State.CANCELLED;
		}

		public void cancel() {
			state=State.CANCELLED;
			HttpURLConnection feed=connection;
			if (feed!=null) feed.disconnect();
		}
	}

	/**
	 * Writes a playlist to the app's files as JSON, a header line with the save time followed by
	 * the playlist, and reads the header and the playlist back.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state=LoadState.PENDING;
		/** When the file read by readHeader was saved, in milliseconds since the epoch. */
		public long timestamp;
		private final Playlist playlist;
		private String filename;

		/**
		 * Without a playlist, only reading works; write() would throw NullPointerException.
		 */
		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist=playlist;
		}

		/**
		 * Must run before readPlaylist, which opens the file name set here.
		 */
		public void readHeader(Context context,String filename) throws IOException {
			state=LoadState.RUNNING;
			this.filename=filename;
			try (BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(filename),StandardCharsets.UTF_8))) {
				String header=reader.readLine();
				// After a cancel, timestamp stays unset and state stays CANCELLED.
				if (state==LoadState.CANCELLED) return;
				// An empty file fails here as not a playlist, like any header without a timestamp.
				timestamp=new JSONObject(header!=null?header:"").getLong("timestamp");
			} catch (JSONException e) {
				state=LoadState.FAILED;
				throw new IOException("Not a playlist: "+filename,e);
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try (BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(filename),StandardCharsets.UTF_8))) {
				reader.readLine();
				StringBuilder text=new StringBuilder();
				for (String line=reader.readLine();line!=null;line=reader.readLine()) text.append(line).append('\n');
				Playlist loaded=fromJson(new JSONObject(text.toString()));
				// A cancel during the read keeps CANCELLED, but the playlist is still returned.
				if (state!=LoadState.CANCELLED) state=LoadState.DONE;
				return loaded;
			} catch (JSONException e) {
				state=LoadState.FAILED;
				throw new IOException("Not a playlist: "+filename,e);
			}
		}

		public void write(Context context,String filename) throws IOException {
			state=LoadState.RUNNING;
			try (OutputStream out=context.openFileOutput(filename,Context.MODE_PRIVATE)) {
				JSONObject header=new JSONObject().put("timestamp",System.currentTimeMillis());
				// The header must stay on one line because readers take it with readLine;
				// toString(1) indents only the playlist.
				out.write((header+"\n"+playlist.toJson().toString(1)+"\n").getBytes(StandardCharsets.UTF_8));
				state=LoadState.DONE;
			} catch (JSONException e) {
				state=LoadState.FAILED;
				throw new IOException("Cannot write playlist "+filename,e);
			}
		}

		public boolean isPending() {
			return state==LoadState.PENDING;
		}

		public boolean isRunning() {
			return state==LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state==LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state==LoadState.FAILED;
		}
	}
}
