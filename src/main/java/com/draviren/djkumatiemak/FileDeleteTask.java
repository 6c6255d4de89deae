package com.draviren.djkumatiemak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback hears whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted=true;
		// The non-short-circuit &= still tries every path after a failure. A missing file counts
		// as a failure, and no paths at all gives true.
		for (String path:paths) deleted&=new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// With a null callback the deletes still run, and no one hears the result.
		if (callback!=null) callback.onResult(deleted);
	}
}
