package com.draviren.djkumatiemak;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source says what the uri points at: a file bundled in the
 * playlist's asset folder, a live stream, a remote audio file, or a podcast feed that expanding
 * the playlist replaces by its episodes.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		ASSET, STREAM, REMOTE, FEED;

		public boolean isLive() {
			return this==STREAM;
		}

		/** Reads a track type of the resource arrays, such as "asset" or "stream". */
		static Source parse(String type) {
			// " Stream " parses as STREAM. An unknown name throws IllegalArgumentException, and
			// null throws NullPointerException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its uri is empty, so matches is false against any item.
	 */
	private static final AudioItem EMPTY=new AudioItem("","","",Source.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist="";
	public String album="";
	public String year="";
	public Source source;

	public AudioItem(String title,String description,String uri,Source source) {
		this.title=title;
		this.description=description;
		this.uri=uri;
		this.source=source;
	}

	/** The one shared item that stands for no track; it matches no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** A uri that can be shared: a file bundled in the app's assets has none. */
	public boolean hasUri() {
		// An asset uri is a path inside the app's assets and has no meaning outside the app.
		return uri!=null && uri.length()>0 && source!=Source.ASSET;
	}

	public boolean isAsset() {
		return source==Source.ASSET;
	}

	/** A podcast feed itself cannot be played, only its episodes. */
	public boolean isPlayable() {
		return uri!=null && uri.length()>0 && source!=Source.FEED;
	}

	/** The same track: both have the same, non-empty uri. */
	public boolean matches(AudioItem other) {
		return other!=null && uri!=null && uri.length()>0 && uri.equals(other.uri);
	}

	/** Both null, or the same track under the same title. */
	public static boolean isSame(AudioItem a,AudioItem b) {
		if (a==null || b==null) return a==b;
		// String.valueOf makes two null titles count as equal.
		return a.matches(b) && a.source==b.source && String.valueOf(a.title).equals(String.valueOf(b.title));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out,int flags) {
		// The fields are written in the order createFromParcel reads them. Source must not be
		// null.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR=new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Source stays null until it is read, because it was written last.
			AudioItem item=new AudioItem(in.readString(),in.readString(),in.readString(),null);
			item.artist=in.readString();
			item.album=in.readString();
			item.year=in.readString();
			item.source=Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
