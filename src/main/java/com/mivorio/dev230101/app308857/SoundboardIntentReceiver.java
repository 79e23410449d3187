/*
 * A broadcast receiver that takes no action on any intent it receives.
 */
package com.mivorio.dev230101.app308857;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	
	public SoundboardIntentReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
