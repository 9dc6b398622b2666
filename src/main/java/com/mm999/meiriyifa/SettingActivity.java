/*
 * Lists the rows of the settings_title array: row 0 binds or unbinds Weibo through a toggle, row 1
 * asks before clearing the practice history in RecordDB, and any later row shows the about dialog.
 * The binding state lives only in the weibo_token preference. isWeiboBound reads it on every row
 * bind. The authorize callback and the unbind path both rewrite it and then call
 * notifyDataSetChanged so the toggle redraws. Opening the screen with EXTRA_AUTH_WEIBO set starts
 * authorization at once.
 */
package com.mm999.meiriyifa;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrarel.weibo.sina.DialogError;
import com.evrarel.weibo.sina.Weibo;
import com.evrarel.weibo.sina.WeiboDialogListener;
import com.evrarel.weibo.sina.WeiboException;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.CustomDialog;

/**
 * Settings: binding Weibo, clearing the practice records, and about.
 */
public class SettingActivity extends HeaderActivty implements AdapterView.OnItemClickListener {
	/**
	 * Kept as a field so the Weibo callback and the unbind path can make the list rebind its rows.
	 */
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		super.initHeaderView();
		final String[] titles = getResources().getStringArray(R.array.settings_title);
		mAdapter = new ArrayAdapter<String>(this, R.layout.setting_list_item, android.R.id.title, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The first row toggles the Weibo binding; the others open a dialog.
				CompoundButton toggle = (CompoundButton) v.findViewById(R.id.setting_item_toggle);
				// Rows are recycled through convertView, so the visibility of both the toggle and
				// the arrow is set on every bind, not only for the matching position.
				toggle.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				toggle.setChecked(isWeiboBound());
				v.findViewById(R.id.setting_item_arrow).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.setting_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Another screen can open settings with this extra to go straight to the Weibo login.
		if (getIntent().getBooleanExtra("EXTRA_AUTH_WEIBO", false)) {
			bindWeibo();
		}
	}

	private boolean isWeiboBound() {
		// Unbinding stores an empty string, which counts as unbound here just as a missing key
		// does.
		return !TextUtils.isEmpty(RI.getSavedToken(this).getToken());
	}

	private void bindWeibo() {
		Weibo.getInstance().authorize(this, new WeiboDialogListener() {
			public void onComplete(Bundle values) {
				// Only the access_token from the authorize result is kept; RI.getSavedToken reads
				// it back from this key.
				RI.savePrefs(getBaseContext(), "weibo_token", values.getString("access_token"));
				RI.alert(getBaseContext(), R.string.auth_success);
				mAdapter.notifyDataSetChanged();
			}

			public void onWeiboException(WeiboException e) {
				RI.alert(getBaseContext(), e.getMessage());
			}

			public void onError(DialogError e) {
				RI.alert(getBaseContext(), e.getMessage());
			}

			public void onCancel() {
				RI.alert(getBaseContext(), R.string.auth_cancel);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			if (isWeiboBound()) {
				// Unbinding only blanks the saved token and makes no call to Weibo.
				RI.savePrefs(this, "weibo_token", "");
				mAdapter.notifyDataSetChanged();
			} else {
				bindWeibo();
			}
		} else if (position == 1) {
			CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle(R.string.dialog_clear_cache_title);
			TextView message = new TextView(this);
			message.setText(R.string.dialog_clear_cache_mesg);
			dialog.setCustomView(message).setCancelable(true);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					// Runs only on OK. The cancel button has a null listener, so it just closes
					// the dialog.
					RecordDB.clearHistory(getBaseContext());
					RI.alert(getBaseContext(), R.string.clear_cache_success);
				}
			}).show();
		} else {
			View about = getLayoutInflater().inflate(R.layout.about, null);
			((TextView) about.findViewById(R.id.about_appname)).setText(R.string.app_name);
			((TextView) about.findViewById(R.id.about_summary)).setText(R.string.about_app);
			new CustomDialog(this).setCustomView(about).setCancelable(true)
					.setPositiveButton(R.string.ok, null).show();
		}
	}
}
