/*
 * Starts SchemaService, launches HomeActivity, then finishes at once so Back from the home screen
 * does not return to this empty activity.
 */
package com.mm999.meiriyifa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mm999.meiriyifa.service.SchemaService;

/**
 * The launcher's entry: starts the reminder service, opens the home screen and closes. The splash
 * picture itself is the SplashView over the home screen.
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, SchemaService.class));
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
