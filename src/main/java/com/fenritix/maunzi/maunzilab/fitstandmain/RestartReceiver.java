package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

/**
 * One receiver per BaseActivity: a restart action defers recreation, a finish action closes the
 * activity at once. Only senders that hold PERMISSION, a signature permission, reach it.
 */
public class RestartReceiver extends BroadcastReceiver {
	public static final String PERMISSION = "com.fenritix.maunzi.maunzilab.permission.RESTART";
	protected BaseActivity activity;
	protected IntentFilter filter;

	public RestartReceiver(BaseActivity activity) {
		this.activity = activity;
		filter = new IntentFilter();
		filter.addAction("com.fenritix.baselib.restart");
		filter.addAction("com.golerabbit.baselib.finish");
	}
	public void register() {
		activity.registerReceiver(this,filter,PERMISSION,null);
	}

	public void unregister() {
		// Throws IllegalArgumentException if register() was not called first.
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.fenritix.baselib.restart")){
			MaunziLogger.logDebug("onReceiveStart",activity.toString());
			activity.requestRestart();
		}else if (intent.getAction().equals("com.golerabbit.baselib.finish")){
			MaunziLogger.logDebug("onReceiveFinish",activity.toString());
			activity.finish();
		}
	}
}
