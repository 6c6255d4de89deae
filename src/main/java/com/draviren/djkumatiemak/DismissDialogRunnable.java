/*
 * Closes the owner's dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string resource.
 */
package com.draviren.djkumatiemak;

import android.widget.Toast;

final class DismissDialogRunnable implements Runnable {

	final Audio563536 owner;


	DismissDialogRunnable(Audio563536 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
