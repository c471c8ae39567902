/*
 * Shows a bottom-anchored sharing sheet with one pager page that holds one tappable item per share
 * target. SleepUtil.isSimpleChinese chooses which three targets appear. Tapping an item dismisses
 * the dialog, captures a screenshot of the hosting activity and writes it as a JPEG on external
 * storage. The image, a title and a link then go to the caller's UMSocialService. onCreate fills
 * icons and names, the adapter reads them, and the index each ClickListener carries must match
 * their order, because onClick repeats the same language check to map that index to a target.
 * Every post reports back through the shared snsPostListener, which shows toasts.
 */
package com.pelrerex.pro.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.ExternalStorageUtil;
import com.pelrerex.pro.utils.ImageUtils;
import com.pelrerex.pro.utils.SleepUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.facebook.media.FaceBookShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TwitterShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.io.IOException;

public class ShareDialog extends Dialog {
	
	private Activity mActivity;
	/**
	 * Supplied by the caller. Each click overwrites its app website and share media before
	 * posting, so the last tapped target's content is what it holds.
	 */
	private UMSocialService mController;
	private ViewPager viewPager;
	private Button btnCancel;
	private MyPagerAdapter pagerAdapter;
	private LayoutInflater inflater;
	
	/**
	 * Parallel arrays of drawable ids and string ids, each with three entries in the same order.
	 * They are filled in onCreate and read by MyPagerAdapter when it builds items.
	 */
	private int[] icons;
	private int[] names;

	public ShareDialog(Activity context, UMSocialService mController) {
		super(context, R.style.PopuDialog);
		mActivity = context;
		this.mController = mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		
		inflater = getLayoutInflater();
		// The item order here fixes the click indices. In the Chinese list, 0, 1 and 2 become
		// WEIXIN_CIRCLE, SINA and QQ. Otherwise they become FACEBOOK, TWITTER and WEIXIN_CIRCLE.
		if (SleepUtil.isSimpleChinese(mActivity)) {
			icons = new int[] { R.drawable.icon_share_friends,
					R.drawable.icon_share_sina, R.drawable.icon_share_qq };
			names = new int[] { R.string.share_weixin_circle,
					R.string.share_sina, R.string.share_qq };
		} else {
			icons = new int[] { R.drawable.icon_share_facebook,
					R.drawable.icon_share_twitter,
					R.drawable.icon_share_friends };
			names = new int[] { R.string.share_facebook,
					R.string.share_twitter, R.string.share_wechat };
		}
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		btnCancel = (Button) findViewById(R.id.cancel);
		// The adapter is attached only after icons and names are set, because instantiateItem
		// loops over them.
		pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialog.this.dismiss();
			}
		});

		// Window attributes are changed after setContentView: the sheet spans the full width,
		// takes its height from share_dialog_height and sits at the bottom of the screen.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = getContext().getResources().getDimensionPixelSize(
				R.dimen.share_dialog_height);
		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.popShare);
		getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * Supplies the single page of share items. It uses the View-container variants of the
	 * PagerAdapter callbacks, and the page view itself serves as the page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			// Every item sits on one page, so instantiateItem is only asked for position 0.
			return 1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Builds a horizontal row, vertically centred, with one inflated share_item per entry
			// in icons.
			LinearLayout convertView = new LinearLayout(mActivity);
			convertView.setOrientation(LinearLayout.HORIZONTAL);
			convertView.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			convertView.setGravity(Gravity.CENTER_VERTICAL);

			for (int i = 0; i < icons.length; i++) {
				View itemView = inflater.inflate(R.layout.share_item, null);
				ImageView iv = (ImageView) itemView.findViewById(R.id.icon);
				iv.setImageResource(icons[i]);
				TextView tv = (TextView) itemView.findViewById(R.id.text);
				tv.setText(names[i]);

				LinearLayout.LayoutParams params = null;
				// On page 0 each item gets weight 1.0, which spreads the leftover row width evenly
				// across the three items.
				if (position == 0) {
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				} else if (position == 1) {
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = mActivity.getResources()
							.getDimensionPixelSize(R.dimen.dp10);
					params.rightMargin = mActivity.getResources()
							.getDimensionPixelSize(R.dimen.dp15);
				}
				itemView.setLayoutParams(params);
				// On page 0 the index is simply i. For example, the third item gets 0 * 4 + 2 = 2,
				// which is the value onClick tests.
				itemView.setOnClickListener(new ClickListener(position * 4 + i));

				convertView.addView(itemView);
			}

			((ViewPager) container).addView(convertView);
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the row it added as the
			// page key.
			return view == (View) object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	/**
	 * Carries the index of the tapped item within the current target list.
	 */
	private class ClickListener implements View.OnClickListener {

		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The dialog closes before any check runs, so a failure below only surfaces as a
			// toast.
			ShareDialog.this.dismiss();
			
			// The screenshot is written to a file before sharing, so without external storage
			// nothing is attempted.
			if(!ExternalStorageUtil.isSDCardAvailable()){
				Toast.makeText(mActivity, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A null screenshot ends the click silently, with no toast.
			Bitmap bitmap = ActivityUtil.screenShot(mActivity);
			if (bitmap != null) {
				
				String shareImgDir = Environment.getExternalStorageDirectory() + "/northwind/images";  
		        File dir = new File(shareImgDir);
		        if (!dir.exists()) {
		            dir.mkdirs();
		        }
		        // Every share reuses the same file name, and the previous copy is removed before
		        // the new image is written.
		        File file = new File(dir, "shareImg.jpg");
		        if(file.exists()){
		        	file.delete();
		        }
				
				// If the write throws, the share_fail toast is shown and nothing is posted.
				try {
					ImageUtils.saveImageToSD(file.getPath(), bitmap, 65);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(mActivity, R.string.share_fail,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String shareTitle = "Nightrest";
				String targetUrl = "http://www.northwind.example";
				
				// The share image refers to the saved file rather than the in-memory bitmap.
				UMImage localImage = new UMImage(mActivity, file);

				mController.setAppWebSite(targetUrl);
				// This must be the same test as in onCreate, or the index would pick a target
				// other than the item that was shown.
				if (SleepUtil.isSimpleChinese(mActivity)) {

					if (position == 0) {

						// The package is checked before any content is built. If it is missing,
						// only a toast appears and postShare is never called.
						if (!SleepUtil.isAppInstalled(mActivity,
								"com.tencent.mm")) {
							Toast.makeText(mActivity, R.string.not_install_weixin,
									Toast.LENGTH_SHORT).show();
						} else {
							CircleShareContent circleMedia = new CircleShareContent();
							circleMedia.setTitle(shareTitle);
							circleMedia.setShareImage(localImage);
							circleMedia.setTargetUrl(targetUrl);
							mController.setShareMedia(circleMedia);
							mController.postShare(mActivity,
									SHARE_MEDIA.WEIXIN_CIRCLE, snsPostListener);
						}
					} else if (position == 1) {
						// This target is posted without an install check.
						SinaShareContent sinaContent = new SinaShareContent();
						sinaContent.setTitle(shareTitle);
						sinaContent.setShareImage(localImage);
						sinaContent.setTargetUrl(targetUrl);
						mController.setShareMedia(sinaContent);
						mController.postShare(mActivity, SHARE_MEDIA.SINA,
								snsPostListener);
					} else if(position == 2){

						if (!SleepUtil.isAppInstalled(mActivity,
								"com.tencent.mobileqq")) {
							Toast.makeText(mActivity, R.string.not_install_qq,
									Toast.LENGTH_SHORT).show();
						} else {
							QQShareContent qqContent = new QQShareContent();
							qqContent.setTitle(shareTitle);
							qqContent.setShareImage(localImage);
							qqContent.setTargetUrl(targetUrl);
							mController.setShareMedia(qqContent);
							mController.postShare(mActivity, SHARE_MEDIA.QQ,
									snsPostListener);
						}
					}
				} else {
					// This branch handles the non-Chinese list, where index 2 is the WEIXIN_CIRCLE
					// item.
					if(position == 0){
						if (!SleepUtil.isAppInstalled(mActivity,
								"com.facebook.katana")) {
							Toast.makeText(mActivity, R.string.not_install_fb,
									Toast.LENGTH_SHORT).show();
						} else {
							FaceBookShareContent fbContent = new FaceBookShareContent();
							fbContent.setTitle(shareTitle);
							fbContent.setShareImage(localImage);
							fbContent.setTargetUrl(targetUrl);
							mController.setShareMedia(fbContent);
							mController.postShare(mActivity, SHARE_MEDIA.FACEBOOK,
									snsPostListener);
						}
					} else if(position == 1){
						if (SleepUtil.isAppInstalled(mActivity,
								"com.twitter.android")) {
							TwitterShareContent twContent = new TwitterShareContent();
							twContent.setTitle(shareTitle);
							twContent.setShareImage(localImage);
							twContent.setTargetUrl(targetUrl);
							mController.setShareMedia(twContent);
							mController.postShare(mActivity, SHARE_MEDIA.TWITTER,
									snsPostListener);
						} else {
							Toast.makeText(mActivity, R.string.not_install_tw,
									Toast.LENGTH_SHORT).show();
						}
					} else if(position == 2){
						// Unlike index 0 in the Chinese list, this WEIXIN_CIRCLE post runs without
						// checking that a package is installed.
						CircleShareContent circleMedia = new CircleShareContent();
						circleMedia.setTitle(shareTitle);
						circleMedia.setShareImage(localImage);
						circleMedia.setTargetUrl(targetUrl);
						mController.setShareMedia(circleMedia);
						mController.postShare(mActivity, SHARE_MEDIA.WEIXIN_CIRCLE, snsPostListener);
					}
				}

			}

		}
	}

	/**
	 * A single listener is shared by every target. onStart shows the sharing toast.
	 */
	private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			Toast.makeText(mActivity, R.string.sharing, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			// A code of 200 counts as success. Any other code is shown in brackets after the
			// share_fail text. For -101 the no_auth text follows, giving "share_fail[-101]
			// no_auth". For other codes eMsg stays empty, so only the code appears.
			if (eCode == 200) {
				Toast.makeText(mActivity, R.string.share_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String eMsg = "";
				if (eCode == -101) {
					eMsg = mActivity.getString(R.string.no_auth);
				}
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.share_fail) + "[" + eCode
								+ "] " + eMsg, Toast.LENGTH_SHORT).show();
			}
		}
	};

}
