/*
 * Receives the outcome of the JobService state check started by a UserListAdapter row click. run
 * shows the not_online message, removes the peer through JobService.deleteOne and broadcasts
 * "refreshUser"; onResult unschedules the check and opens SendActivity with the peer, ignoring the
 * result value. Both paths finish by clearing the peer's state via removeUserState.
 */
package ej.easyjoy.adapter;

import android.content.Intent;
import android.widget.Toast;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.SendActivity;
import ej.easyjoy.easysender.cn.R;

class UserStateCallback implements JobService.stateCallback {
    final UserListAdapter owner;
    final ClientData data;

    UserStateCallback(UserListAdapter owner, final ClientData data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        Toast.makeText(owner.mContext,owner.mContext.getResources().getString(R.string.not_online) ,Toast.LENGTH_SHORT).show();
        JobService.deleteOne(data);
        Intent it = new Intent("refreshUser");
        owner.mContext.sendBroadcast(it);
        JobService.removeUserState(data.uid);
    }

    @Override
    public void onResult(int result) {
        JobService.unSechduleCheck(this);
        Intent it = new Intent(owner.mContext, SendActivity.class);
        it.putExtra("clientData", data);
        owner.mContext.startActivity(it);
        JobService.removeUserState(data.uid);
    }
}
