/*
 * Lets the user edit and send one share to the platform named by the "platform" extra, using the
 * MFSnsShareContent passed as "content" and the user stored for that platform. Layout and view ids
 * are looked up by name through MFSnsConfig at run time. An image given as an http URL is
 * downloaded in the background and cached at a fixed path, and sending waits until it is ready.
 * Submit starts sendThread, whose result string is posted to doresult, which informs the static
 * share listener, shows a toast and closes the activity.
 */
package com.velrelin.android.develop.sns.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.android.develop.sns.MFSnsConfig;
import com.velrelin.android.develop.sns.MFSnsHttpUtil;
import com.velrelin.android.develop.sns.MFSnsShareContent;
import com.velrelin.android.develop.sns.MFSnsShareListener;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.MFSnsUtil;

import java.io.File;

public class MFSnsUploadActivity extends Activity {
	private TextView title;
	private TextView submit; // 转发按钮
	private Button loginout; // 注销按钮
	private EditText contentEditText = null;// 内容框
	private ImageView image;
	private TextView countTextView = null;// 字数统计显示
	private ProgressBar weiboShareProgressBar = null;// 进度条

	private MFSnsShareContent contentMessage;

	/**
	 * Set through setShareListener before launch and read only in doresult; when it is null the
	 * callback is skipped but the toast still shows.
	 */
	private static MFSnsShareListener shareListener;
	private int platform;
	/**
	 * Together these gate submit: a remote image must finish downloading, while a local file or no
	 * image never blocks.
	 */
	private boolean isHttpImage = false;
	private boolean imageDownDone = false;

	// 设置接口对象
	public static void setShareListener(MFSnsShareListener shareListener) {
		MFSnsUploadActivity.shareListener = shareListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MFSnsConfig.getIdByReflection(this, "layout",
				"velrelin_weibo_share_activity"));
		initView();
	}

	/**
	 * 初始化视图和传递过来的数据
	 */
	private void initView() {

		platform = getIntent()
				.getIntExtra("platform", 0);
		contentMessage = (MFSnsShareContent) getIntent().getSerializableExtra(
				"content");

		title = (TextView) findViewById(MFSnsConfig.getIdByReflection(this,
				"id", "velrelin_title"));
		submit = (TextView) findViewById(MFSnsConfig.getIdByReflection(this,
				"id", "velrelin_weibo_share_activity_submit"));
		loginout = (Button) findViewById(MFSnsConfig.getIdByReflection(this,
				"id", "velrelin_weibo_share_activity_logout"));
		contentEditText = (EditText) findViewById(MFSnsConfig
				.getIdByReflection(this, "id",
						"velrelin_weibo_share_activity_content"));
		weiboShareProgressBar = (ProgressBar) findViewById(MFSnsConfig
				.getIdByReflection(this, "id",
						"velrelin_weibo_share_refresh_loadprogress"));

		contentEditText.setText(contentMessage.getContent());

		image = (ImageView) findViewById(MFSnsConfig.getIdByReflection(this,
				"id", "velrelin_id_image"));

		if (contentMessage.getImage() != null
				&& !"".equals(contentMessage.getImage())) {
			setImage(contentMessage.getImage());
		}

		countTextView = (TextView) findViewById(MFSnsConfig
				.getIdByReflection(this, "id", "velrelin_weibo_share_count"));
		// Shows 140 minus the current length; past 140 it goes negative, so 150 characters shows
		// -10.
		countTextView.setText("\u8fd8\u53ef\u4ee5\u8f93\u5165"
				+ (140 - contentEditText.getText().toString().length()) + "\u5b57");
		// Reads the nickname that the login flow saved for this platform code.
		String displayName = MFSnsUtil.getOpenUser(this, platform).getNickname();
		TextView displayNameTextView = (TextView) findViewById(MFSnsConfig
				.getIdByReflection(this, "id",
						"velrelin_weibo_share_activity_displayname"));
		displayNameTextView.setText(displayName);

		// 监听字数变化
		contentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				countTextView.setText("\u8fd8\u53ef\u4ee5\u8f93\u5165"
						+ (140 - contentEditText.getText().toString()
								.length()) + "\u5b57");
			}
		});

		switch (platform) {
		case 1:
			title.setText("\u5206\u4eab\u5230\u65b0\u6d6a\u5fae\u535a");
			break;
		case 2:
			title.setText("\u5206\u4eab\u5230\u817e\u8baf\u5fae\u535a");
			break;
		case 3:
			title.setText("\u5206\u4eab\u5230QQ\u7a7a\u95f4");
			break;
		case 4:
			title.setText("\u5206\u4eab\u5230\u4eba\u4eba\u7f51");
			break;
		}

		loginout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Codes 2 and 3 share one login, so both stored users are cleared together.
				if(platform == 3 || platform == 2) {
					MFSnsUtil.loginOut(MFSnsUploadActivity.this, 3);
					MFSnsUtil.loginOut(MFSnsUploadActivity.this, 2);
				} else {
					MFSnsUtil.loginOut(MFSnsUploadActivity.this, platform);
				}
				MFSnsUploadActivity.this.finish();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MFSnsHttpUtil.isNetworkAvailable(MFSnsUploadActivity.this)) {
					// A remote image still downloading blocks sending with a toast; after that,
					// text that is empty once trimmed is refused.
					if (isHttpImage && !imageDownDone) {
						Toast.makeText(MFSnsUploadActivity.this, "\u56fe\u7247\u5c1a\u672a\u4e0b\u8f7d\u5b8c\u6210\uff0c\u8bf7\u7a0d\u7b49", Toast.LENGTH_LONG).show();
					} else {
						if (contentEditText.getText().toString() != null
								&& !"".equals(contentEditText.getText().toString().trim())) {
							weiboShareProgressBar.setVisibility(View.VISIBLE);
							submit.setEnabled(false);
							// sendThread is a single Thread object and Java lets it start only
							// once; submit stays disabled until doresult runs, and doresult then
							// finishes the activity.
							sendThread.start();
						} else {
							Toast.makeText(MFSnsUploadActivity.this, "\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(MFSnsUploadActivity.this, "\u6ca1\u6709\u627e\u5230\u53ef\u7528\u7f51\u7edc",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setImage(String url) {
		if (url.startsWith("http")) {
			isHttpImage = true;

			// The cache holds one URL, the last one downloaded; a match reuses the file at
			// getCachePath, and any other URL is downloaded again and replaces the entry.
			if (getCach(url)) {
				imageDownDone = true;
				Bitmap bitmap = BitmapFactory.decodeFile(getCachePath());
				image.setImageBitmap(bitmap);
			} else {
				// http图片下载
				DownloadTask task = new DownloadTask();
				task.execute(url);
			}
		} else {
			// Any value not starting with "http" is treated as a local file path.
			Bitmap bitmap = BitmapFactory.decodeFile(url);
			image.setImageBitmap(bitmap);
		}

	}

	private boolean getCach(String key) {
		// Both cache methods use the "imageUrl" key of the private "uploadImage" preferences, so
		// the entry lasts across launches.
		SharedPreferences sharedPreferences = getSharedPreferences("uploadImage", MODE_PRIVATE);

		String url = sharedPreferences.getString("imageUrl", "");

		return key.equals(url);

	}

	private void setCach(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences("uploadImage", MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("imageUrl", key);

		// commit writes synchronously; here it runs on the download worker thread.
		editor.commit();
	}

	private String getCachePath() {
		File sdcardDir = Environment.getExternalStorageDirectory();

		// This same fixed path is read on a cache hit and when a remote image is sent.
		return sdcardDir.getPath() + "/mfcache" + "/shareImg.jpg";
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread; the URL is recorded only after saveImage returns.
			File file = MFSnsUtil.saveImage(params[0]);
			setCach(params[0]);
			return file.getAbsolutePath();
		}

		@Override
		protected void onPostExecute(String result) {
			Bitmap bitmap = BitmapFactory.decodeFile(result);
			image.setImageBitmap(bitmap);
			// Runs on the main thread once the bitmap is shown, which unblocks submit.
			imageDownDone = true;
			super.onPostExecute(result);
		}

	}

	/**
	 * 分享信息发出后状态回调
	 */
	private Handler doresult = new Handler() {
		// Like the login handler, this is created on the main thread, so it may update views.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			weiboShareProgressBar.setVisibility(View.GONE);
			submit.setEnabled(true);

			if (shareListener != null) {
				// "mf_share_success" is the only success value; any other string is passed to
				// onFailed as the reason.
				if (msg.obj.toString().equals("mf_share_success")) {
					shareListener.onSucceeded(MFSnsUploadActivity.this);
				} else {
					shareListener.onFailed(MFSnsUploadActivity.this,
							msg.obj.toString());
				}
			}
			// The result string also names a string resource for the toast, so every value
			// sendThread can produce must exist as a resource name.
			String message = MFSnsUploadActivity.this.getResources().getString(
					MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this,
							"string", msg.obj.toString().trim()));
			Toast.makeText(MFSnsUploadActivity.this, message,
					Toast.LENGTH_LONG).show();
			MFSnsUploadActivity.this.finish();
			
		}
	};

	/**
	 * 分享信息
	 */
	private Thread sendThread = new Thread(new Runnable() {
		@Override
		public void run() {
			MFSnsUser user = MFSnsUtil.getOpenUser(MFSnsUploadActivity.this, platform);
			String result;
			// Code 3 sends the raw image value with title and link, code 4 sends title, text, link
			// and image, and the rest upload the text with or without a file.
			if (platform == 3) {
				result = MFSnsUtil.addShare(contentEditText.getText().toString(), user.getAccessToken(), user.getOpenId(),
						contentMessage.getImage(), contentMessage.getTitle(), contentMessage.getUrl());
			} else if(platform == 4) {
				result = MFSnsUtil.senEventToRenRen(user.getAccessToken(),contentMessage.getTitle(),contentEditText.getText().toString(),
							contentMessage.getUrl(),contentMessage.getImage());
			} else {
				if (contentMessage.getImage() != null && !"".equals(contentMessage.getImage())) {
					File imageFile;
					// A remote image is sent from the cached download, a local one from its own
					// path.
					if (isHttpImage) {
						imageFile = new File(getCachePath());
					} else {
						imageFile = new File(contentMessage.getImage());
					}

					result = MFSnsUtil.uploadWithPic(platform,
							contentEditText.getText().toString(), user.getAccessToken(),
							user.getOpenId(), imageFile);
				} else {
					result = MFSnsUtil.upload(platform,
							contentEditText.getText().toString(), user.getAccessToken(),
							user.getOpenId());
				}
			}

			Message msg = new Message();
			msg.obj = result;
			// Posting the result moves the UI work in doresult back to the main thread.
			doresult.sendMessage(msg);
		}
	});
}
