/*
 * Wraps a Dialog with no title bar whose content is the custom_dialog_holo layout, and fills that
 * layout's title, middle panel, list and two buttons by id. Each setter changes the layout and
 * returns this so calls chain, then show displays the dialog. A button click runs its listener
 * first and then always dismisses, so a listener never has to close the dialog itself.
 */
package com.mm999.meiriyifa.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.R;

/**
 * The app's dialog (layout custom_dialog_holo): a title, a custom view or a single-choice list,
 * and buttons that run their listener and close it. Setters chain.
 */
public class CustomDialog {
	private final Context mContext;
	private final Dialog mDialog;
	private final View mRoot;

	public CustomDialog(Context context) {
		mContext = context;
		mDialog = new Dialog(context);
		// Must come before setContentView; the title comes from the layout's own title view
		// instead.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRoot = LayoutInflater.from(context).inflate(R.layout.custom_dialog_holo, null);
		mDialog.setContentView(mRoot);
	}

	/**
	 * Uses the view's context, so the dialog is attached to whatever context that view carries.
	 */
	public CustomDialog(View view) {
		this(view.getContext());
	}

	public CustomDialog setTitle(int title) {
		return setTitle(mContext.getString(title));
	}

	public CustomDialog setTitle(String title) {
		TextView tv = (TextView) mRoot.findViewById(R.id.custom_dialog_title);
		tv.setText(title);
		// A dialog that never gets setTitle keeps the title view with the visibility the layout
		// gives it.
		tv.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomDialog setCustomView(View v) {
		FrameLayout panel = (FrameLayout) mRoot.findViewById(R.id.custom_dialog_middlePanel);
		// Earlier content is removed, so a second call replaces the view instead of stacking it.
		panel.removeAllViews();
		panel.addView(v);
		return this;
	}

	public CustomDialog setSingleChoiceItems(String[] items, int checked,
			AdapterView.OnItemClickListener listener) {
		ListView list = (ListView) mRoot.findViewById(R.id.custom_dialog_list);
		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, items));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A negative index leaves every item unchecked.
		if (checked >= 0) {
			list.setItemChecked(checked, true);
		}
		list.setOnItemClickListener(listener);
		list.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomDialog setPositiveButton(int text, View.OnClickListener listener) {
		return setButton(R.id.custom_dialog_ok, text, listener);
	}

	public CustomDialog setNegativeButton(int text, View.OnClickListener listener) {
		return setButton(R.id.custom_dialog_cancel, text, listener);
	}

	private CustomDialog setButton(int id, int text, final View.OnClickListener listener) {
		Button button = (Button) mRoot.findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// Runs after the listener, and also when the listener is null.
				dismiss();
			}
		});
		return this;
	}

	public CustomDialog setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
		return this;
	}

	public CustomDialog setDimBackground(boolean dim) {
		// Passing true leaves the window's default dimming as it is.
		if (!dim) {
			mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		return this;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
