/*
 * Receives broadcasts but does nothing with them, because onReceive has an empty body.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
