/*
 * Closes the owner's "getting track info" dialog and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {

    final Audio540445 owner;

    ShowUnableToGetInfoRunnable(Audio540445 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio540445.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
