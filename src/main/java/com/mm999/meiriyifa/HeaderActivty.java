/*
 * Base activity that supplies a shared title bar, a loading dialog driven through a Handler, a
 * profile dialog with avatar picking, image picking, and Weibo sharing. Subclasses call
 * initHeaderView after setting their layout, since every header method uses the views it looks up.
 * Requests to show or hide loading are sent as messages to pHandler, so they run on the thread
 * that built the activity. Weibo results arrive on a worker thread and come back through alert,
 * which also hides the loading dialog. The activity is its own click listener for the header
 * buttons and its own Weibo request listener.
 */
package com.mm999.meiriyifa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.weibo.sina.AccessToken;
import com.evrarel.weibo.sina.AsyncWeiboRunner;
import com.evrarel.weibo.sina.Weibo;
import com.evrarel.weibo.sina.WeiboException;
import com.evrarel.weibo.sina.WeiboParameters;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeaderActivty extends Activity implements View.OnClickListener, AsyncWeiboRunner.RequestListener {
	public View header_bar;
	public TextView header_title_tv;
	public Button header_left_button, header_right_button;
	public FrameLayout header_left_zone, header_right_zone;
	public ImageButton header_left_button2, header_right_button2;
	public Dialog loadingDialog;
	
	/**
	 * Request code for the profile avatar picker; its result is handled in onActivityResult below.
	 */
	private static final int REQUEST_CODE_PICKER_IMAGE = 0x1001;
	/**
	 * Request code used by showPickerImageDialog; checkImagePickerData resolves the image URI from
	 * its result.
	 */
	public static final int REQUEST_CODE_PHOTO = 0x3001;
	
	/**
	 * Set by initShareButton; only then does the right image button share text when clicked.
	 */
	private boolean isShareStatus = false;
	/** 拍摄的图片拾取器URI */
	public Uri mTempImageUri = null;
	/**
	 * Icon of the profile dialog that is currently open; it is updated when a picked avatar
	 * returns.
	 */
	private ImageView mCurrentIconView;
	
	/**
	 * Created with no Looper, so it binds to the thread that constructs the activity; show and
	 * hide requests from any thread then run there in order.
	 */
	public Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_SHOW_LOADING:
				loadingDialog = RI.showLoadingDialog(HeaderActivty.this, null, null);
				break;
				
			case ID_SHOW_CANCELABLE_LOADING:
				// Same loading dialog as ID_SHOW_LOADING, but the user can dismiss it with the
				// back key.
				loadingDialog = RI.showLoadingDialog(HeaderActivty.this, null, null);
				loadingDialog.setCancelable(true);
				break;
				
			case ID_HIDE_LOADING:
				RI.hideLoading(loadingDialog);
				break;
			}
		}
	};

	/**
	 * Needs a layout that holds the titlebar ids and is already set, since the other header
	 * methods use these fields directly.
	 */
	public void initHeaderView(){
		header_bar = findViewById(R.id.titlebar);
		header_title_tv = (TextView)findViewById(R.id.titlebar_title);
		header_left_button = (Button)findViewById(R.id.titlebar_left_button);
		header_right_button = (Button)findViewById(R.id.titlebar_right_button);
		header_left_zone = (FrameLayout)findViewById(R.id.titlebar_left_zone);
		header_right_zone = (FrameLayout)findViewById(R.id.titlebar_right_zone);
		header_left_button2 = (ImageButton)findViewById(R.id.titlebar_left_button2);
		header_right_button2 = (ImageButton)findViewById(R.id.titlebar_rigth_button2);
		header_left_button.setOnClickListener(this);
		header_right_button.setOnClickListener(this);
		header_left_button2.setOnClickListener(this);
		header_right_button2.setOnClickListener(this);
	}
	
	public void setHeaderTitle(String title){
		header_title_tv.setVisibility(View.VISIBLE);
		header_title_tv.setText(title);
	}
	
	public void setHeaderTitle(int title){
		header_title_tv.setVisibility(View.VISIBLE);
		header_title_tv.setText(title);
	}
	
	public void initShareButton() {
		isShareStatus = true;
		showRightButton2(R.drawable.share);
	}
	
	/**
	 * Hides the text button in the same zone, so only the icon shows.
	 */
	public void showRightButton2(int resid){
		showRightButtonZone(true);
		header_right_button.setVisibility(View.GONE);
		header_right_button2.setVisibility(View.VISIBLE);
		Drawable drawable = getDrawableList(resid);
		header_right_button2.setImageDrawable(drawable);
	}
	
	public void showLeftButton2(int resid){
		showLeftButtonZone(true);
		header_left_button.setVisibility(View.GONE);
		header_left_button2.setVisibility(View.VISIBLE);
		Drawable drawable = getDrawableList(resid);
		header_left_button2.setImageDrawable(drawable);
	}
	
	public Drawable getDrawableList(int drawable){
		Resources res = getResources();
		return RI.getDrawableList(BitmapFactory.decodeResource(res, drawable), 0.5f);
	}
	
	public void showLeftButtonZone(boolean isShow){
		// INVISIBLE keeps the zone's layout space when it is hidden.
		int visibility = isShow?View.VISIBLE:View.INVISIBLE;
		header_left_zone.setVisibility(visibility);
	}
	
	public void showRightButtonZone(boolean isShow){
		int visibility = isShow?View.VISIBLE:View.INVISIBLE;
		header_right_zone.setVisibility(visibility);
	}
	
	public void openWebviewActivity(String url) {
		Intent it = new Intent(this, WebViewActivity.class);
		it.putExtra("EXTRA_WEB_URL", url);
		startActivity(it);
	}
	
	/**
	 * Lets the user edit the name and avatar. The name is read from prefs under user_name and
	 * saved there on OK. The avatar is loaded from the avatar file and replaced through the picker
	 * flow in onActivityResult.
	 */
	public void showProfileDialog() {
		String avatarPath = RI.getAvatarFile(this).getAbsolutePath();
		final String unText = RI.loadOptionString(this, "user_name", "");
		Bitmap uicon = BitmapFactory.decodeFile(avatarPath);
		
		View v = getLayoutInflater().inflate(R.layout.user_info, null);
		final EditText uname = (EditText)v.findViewById(R.id.user_info_name);
		mCurrentIconView = (ImageView)v.findViewById(R.id.user_info_icon);
		// decodeFile returns null when no avatar has been saved, which leaves the layout's default
		// icon.
		if (null != uicon) {
			mCurrentIconView.setImageBitmap(uicon);
		}
		uname.setText(unText);
		mCurrentIconView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks for a 300x300 image, which onActivityResult reads as a bitmap from the data
				// extra.
				Intent it = RI.pickerPhotoIntent(300, 300);
				startActivityForResult(it, REQUEST_CODE_PICKER_IMAGE);
			}
		});
		
		CustomDialog dialog = new CustomDialog(this).setCancelable(true);
		dialog.setTitle(R.string.profile_title).setCustomView(v);
		dialog.setNegativeButton(R.string.cancel, null);
		// Saves only the name; the avatar was already written when the picker returned. The
		// broadcast then tells receivers that the profile changed.
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			public void onClick(View v) {
				String untext = uname.getText().toString();
				RI.savePrefs(getBaseContext(), "user_name", untext);
				RI.sendMyBroadcast(getBaseContext(), "ACTION_PROFILE_CHANGED");
			}
		}).setDimBackground(false).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICKER_IMAGE && resultCode == RESULT_OK) {
			FileOutputStream fos = null;
			try {
				// A null data throws here. It is caught and logged, and the stream is still closed.
				// A missing bitmap leaves the saved avatar as it is.
				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap == null) {
					return;
				}
				fos = new FileOutputStream(RI.getAvatarFile(this));
				
				mCurrentIconView.setImageBitmap(bitmap);
				// PNG is lossless, so the quality value 80 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// fos is still null if no bitmap came back or the stream could not be opened.
				if (null != fos) {
					try {
						fos.close();
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Both text buttons close the activity, and the right image button shares only in share mode;
	 * the left image button has no action here.
	 */
	public void onClick(View v) {
		if ((v == header_left_button) || (v == header_right_button)){
			finish();
		} else if(v == header_right_button2 && isShareStatus) {
			String des = getString(R.string.share_text);
			RI.shareText(this, "", des);
		}
	}
	
	/**
	 * Offers the types in R.array.picker_image_types. Position 0 takes a camera photo into a new
	 * file, and any other position picks from the gallery. Both return under REQUEST_CODE_PHOTO.
	 */
	public void showPickerImageDialog() {
		String[] types = getResources().getStringArray(R.array.picker_image_types);
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(R.string.choose_picture).setCancelable(true);
		dialog.setSingleChoiceItems(types, -1, new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				Intent it = null;
				if (position == 0) {
					// The camera writes to this file and may return no data URI, so the URI is
					// kept for checkImagePickerData.
					String path = RI.getPictureFile(RI.getFormatedCurrenTime());
					mTempImageUri = Uri.fromFile(new File(path));
					it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					it.putExtra(MediaStore.EXTRA_OUTPUT, mTempImageUri);
				} else {
					it = new Intent(Intent.ACTION_PICK);
					it.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				
				startActivityForResult(it, REQUEST_CODE_PHOTO);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * Prefers the URI in the result intent, as a gallery pick gives. Otherwise it uses the saved
	 * camera URI and clears it so it is used only once. Returns null if there is neither.
	 */
	public Uri checkImagePickerData(Intent data) {
		Uri imgUri = null;
		if (null != data) imgUri = data.getData();
		if (null == imgUri && mTempImageUri != null) {
			imgUri = mTempImageUri;
			mTempImageUri = null;
		}
		return imgUri;
	}
	
	/**
	 * Posts the message and image with the saved token. With no token it alerts and opens
	 * SettingActivity with EXTRA_AUTH_WEIBO, so the user can bind an account instead.
	 */
	public void sendWeibo(final String message, final String imgPath) {
		final AccessToken token = RI.getSavedToken(this);
		final Weibo weibo = Weibo.getInstance();  //取得 Singleton
		weibo.setAccessToken(token); //設定AccessToken 給 weibo
		// TextUtils.isEmpty is true for both a null and an empty token.
		if (TextUtils.isEmpty(weibo.getAccessToken().getToken())) { 
			RI.alertL(this, R.string.please_bind_weibo);
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("EXTRA_AUTH_WEIBO", true);
			startActivity(intent);
		} else {
			// Stays shown until alert hides it when a share callback arrives.
			showLoadingDialog(); //載入顯示
			// Runs the share off the UI thread; results come back through this activity's
			// RequestListener methods.
			new Thread() {//用 Thread 來分散爲工作緒
				public void run() { 
					try {
						WeiboParameters weiboParameter = Weibo.makeWeiboParameters(token.getToken(), "YOUR_WEIBO_APP_KEY", message, imgPath, null, null);
						Weibo.shareWeibo(weibo, getBaseContext(), weiboParameter, HeaderActivty.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Message codes for pHandler; they only need to differ from each other.
	 */
	private static final int ID_SHOW_LOADING = 0;
	private static final int ID_HIDE_LOADING = 1;
	private static final int ID_SHOW_CANCELABLE_LOADING = 2;
	public void showLoadingDialog() {
		pHandler.sendEmptyMessage(ID_SHOW_LOADING);
	}
	
	public void showCancelableLoadingDialog() {
		pHandler.sendEmptyMessage(ID_SHOW_CANCELABLE_LOADING);
	}
	
	public void hideLoadingDialog() {
		pHandler.sendEmptyMessage(ID_HIDE_LOADING);
	}
	
	/**
	 * Runs on a worker thread; alert moves the work to the UI thread.
	 */
	public void onComplete(String response) {
		alert(R.string.weibo_share_success);
	}

	public void onIOException(IOException e) {
		e.printStackTrace();
		alert(R.string.weibo_share_error);
	}

	public void onError(WeiboException e) {
		e.printStackTrace();
		alert(R.string.weibo_share_error);
	}
	
	/**
	 * Posting to pHandler runs the alert on the handler's thread, whatever thread called this. The
	 * hide request becomes a second message, which runs after this runnable.
	 */
	public void alert(final int res) {
		pHandler.post(new Runnable() {
			public void run() {
				RI.alert(getBaseContext(), res);
				hideLoadingDialog();
			}
		});
	}
}
