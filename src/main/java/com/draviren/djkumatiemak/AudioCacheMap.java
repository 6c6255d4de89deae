/*
 * Keeps one CacheItem per uri under the map's own lock, recording each download's path, state,
 * size and whether its file is kept. getItem hands out item.copy(), and an empty item for a null
 * or unknown uri. State changes go to stateListener outside the lock. Merging reports deleted
 * duplicate files to listener. writeTo and readFrom turn the map into a JSON object keyed by uri
 * and back.
 */
package com.draviren.djkumatiemak;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries by uri. It is saved to and read from the app's files as JSON.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onDeleteResult(String uri,String path,boolean deleted);
	}

	public static final AudioCacheMap EMPTY=new AudioCacheMap(null);

	/** Where downloaded files go; AudioCacheService sets it to a folder of the app's files. */
	private static String directory="";

	public CacheMapListener listener;
	public StatusListener stateListener;
	private final Map<String,CacheItem> items=new HashMap<>();

	public AudioCacheMap(CacheMapListener listener) {
		this.listener=listener;
	}

	static void setDirectory(String path) {
		directory=path;
	}

	public String getDirectory() {
		return directory;
	}

	/** A file name in the cache folder that stands for the uri: its hash and its last segment. */
	public String createPath(String uri) {
		// The last segment with unsafe characters replaced, such as "a b.mp3" becoming "a_b.mp3",
		// is prefixed by the uri's hash as eight hex digits, so two uris sharing a last segment
		// get different files unless their hashes collide.
		String name=uri.substring(uri.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
		return new File(directory,String.format("%08x_%s",uri.hashCode(),name)).getPath();
	}

	public synchronized boolean contains(String uri) {
		return uri!=null && items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item=uri!=null?items.get(uri):null;
		return item!=null?item.copy():CacheItem.empty();
	}

	/**
	 * Callers hold the lock; each setter creates the entry on first use, so setting anything adds
	 * the uri to the map.
	 */
	private CacheItem entry(String uri) {
		CacheItem item=items.get(uri);
		if (item==null) {
			item=new CacheItem();
			items.put(uri,item);
		}
		return item;
	}

	public void setState(String uri,CacheItem.CacheState state) {
		StatusListener changed=null;
		// The listener is picked inside the lock but called after it, so its code never runs while
		// holding the map; an unchanged state calls nobody.
		synchronized (this) {
			CacheItem item=entry(uri);
			if (item.state!=state) {
				item.state=state;
				changed=stateListener;
			}
		}
		if (changed!=null) changed.onStateChanged(uri,state);
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item=items.get(uri);
		return item!=null?item.state:CacheItem.CacheState.NONE;
	}

	public synchronized void setCached(String uri,boolean kept) {
		entry(uri).kept=kept;
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item=uri!=null?items.get(uri):null;
		return item!=null && item.kept;
	}

	public synchronized void setPath(String uri,String path) {
		entry(uri).path=path;
	}

	public synchronized String getPath(String uri) {
		CacheItem item=uri!=null?items.get(uri):null;
		// An empty string rather than null for a null or unknown uri.
		return item!=null?item.path:"";
	}

	public synchronized void setSize(String uri,int size) {
		entry(uri).size=size;
	}

	/**
	 * Takes the other map's entries. Where both hold a uri, a kept file wins over one that is not;
	 * when both keep a file, this map's stays and the other copy is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String,CacheItem> theirs;
		// The other map is copied under its own lock first, and each entry is then taken under
		// this map's lock, so the two locks are never held together.
		synchronized (other) {
			theirs=new HashMap<>();
			for (Map.Entry<String,CacheItem> e:other.items.entrySet()) theirs.put(e.getKey(),e.getValue().copy());
		}
		for (Map.Entry<String,CacheItem> e:theirs.entrySet()) {
			String uri=e.getKey();
			CacheItem their=e.getValue();
			String duplicate=null;
			synchronized (this) {
				CacheItem mine=items.get(uri);
				// Cases: no entry here, so theirs is taken; theirs kept and mine not, so theirs
				// replaces mine; both kept at /a here and /b there, so mine stays and /b is
				// deleted; theirs not kept, so mine stays.
				if (mine==null || (their.kept && !mine.kept)) items.put(uri,their);
				else if (their.kept && !their.path.equals(mine.path)) duplicate=their.path;
			}
			if (duplicate!=null) {
				// The delete runs outside the lock, and the listener learns whether it worked.
				boolean deleted=new File(duplicate).delete();
				if (listener!=null) listener.onDeleteResult(uri,duplicate,deleted);
			}
		}
	}

	synchronized void writeTo(OutputStream out) throws IOException {
		try {
			JSONObject json=new JSONObject();
			for (Map.Entry<String,CacheItem> e:items.entrySet()) {
				CacheItem item=e.getValue();
				// The state is stored by name so that readFrom can turn it back with valueOf.
				json.put(e.getKey(),new JSONObject().put("kept",item.kept).put("path",item.path).put("state",item.state.name()).put("size",item.size));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static AudioCacheMap readFrom(InputStream in,CacheMapListener listener) throws IOException {
		ByteArrayOutputStream text=new ByteArrayOutputStream();
		byte[] buffer=new byte[8192];
		// The whole stream is gathered before parsing, stopping at the first read that returns no
		// bytes.
		for (int n=in.read(buffer);n>0;n=in.read(buffer)) text.write(buffer,0,n);
		AudioCacheMap map=new AudioCacheMap(listener);
		try {
			JSONObject json=new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
			for (Iterator<String> keys=json.keys();keys.hasNext();) {
				String uri=keys.next();
				JSONObject entry=json.getJSONObject(uri);
				CacheItem item=new CacheItem();
				item.kept=entry.getBoolean("kept");
				item.path=entry.getString("path");
				// An unknown state name throws IllegalArgumentException and a missing key throws
				// JSONException; both become the IOException below. A missing size reads as 0.
				item.state=CacheItem.CacheState.valueOf(entry.getString("state"));
				item.size=entry.optInt("size");
				map.items.put(uri,item);
			}
		} catch (JSONException|IllegalArgumentException e) {
			throw new IOException("Not a cache map",e);
		}
		return map;
	}
}
