// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): the banner view an ABNP fills; it flips through the cached banner images and is empty until they arrive.
package com.privevan.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.FileInputStream;
import java.io.IOException;

public class ABNPView extends ViewFlipper {
	private static final int ANIMATION_TIME = 500;

	private ABNPInfo mInfo;
	// Read by the ABNP timer thread.
	private volatile boolean bnAlive = true;
	private volatile boolean bnWindowVisible = true;
	private volatile boolean bnOwnerVisible = true;

	public ABNPView(Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink();
			}
		});
	}

	private void openLink() {
		ABNPInfo info = mInfo;
		if (info == null || info.tapThroughLink == null || info.tapThroughLink.length() == 0) {
			return;
		}
		Intent intent = Configure.getUrlIntentAction(info.tapThroughLink, 0);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.tapThroughLink));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Configure.Error("No activity for " + info.tapThroughLink);
		}
	}

	/** False once the view has left its window; the ABNP then stops for good. */
	public boolean isABNPAlive() {
		return bnAlive;
	}

	/** ScreenOn while the window shows and the owner has not hidden the view. */
	public Constants.ScreenStateType getScreenStateType() {
		return (bnWindowVisible && bnOwnerVisible) ? Constants.ScreenStateType.ScreenOn : Constants.ScreenStateType.ScreenOff;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		bnAlive = false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		bnWindowVisible = visibility == VISIBLE;
	}

	/** Visibility set by the owner (e.g. ADView); the ABNP's own show/hide goes through setABNPView*. */
	@Override
	public void setVisibility(int visibility) {
		bnOwnerVisible = visibility == VISIBLE;
		super.setVisibility(visibility);
	}

	public void setABNPViewClickable(boolean clickable) {
		setClickable(clickable);
	}

	public void setABNPViewVisible() {
		super.setVisibility(VISIBLE);
	}

	public void setABNPViewGone() {
		super.setVisibility(GONE);
	}

	/** Replaces the frames by the cached files with these names; a file that cannot be read is skipped. */
	public void setBannerImages(String[] names) {
		if (isFlipping()) {
			stopFlipping();
		}
		removeAllViews();
		for (String name : names) {
			Bitmap bitmap = null;
			try (FileInputStream in = getContext().openFileInput(name)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				// left null: skipped below
			}
			if (bitmap == null) {
				Configure.Error("ABNPView cannot read " + name);
				continue;
			}
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(bitmap);
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** bannerDuration is the seconds each frame stays. */
	public void setBannerInfo(ABNPInfo info) {
		mInfo = info;
		setFlipInterval((info != null && info.bannerDuration > 0 ? info.bannerDuration : 5) * 1000);
	}

	public void setAnimatedBanner() {
		setInAnimation(getContext(), android.R.anim.fade_in);
		setOutAnimation(getContext(), android.R.anim.fade_out);
		if (getChildCount() > 0) {
			setDisplayedChild(0);
		}
	}

	public void startShowAnimation() {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(ANIMATION_TIME);
		startAnimation(animation);
		doFlipping();
	}

	/** Turns the view about its vertical axis, e.g. 0 to 90 to hide it and 270 to 360 to show it again. */
	public void applyRotation(float start, float end) {
		animate().cancel();
		setRotationY(start);
		animate().rotationY(end).setDuration(ANIMATION_TIME).start();
	}

	public void doFlipping() {
		if (getChildCount() > 1 && !isFlipping()) {
			startFlipping();
		}
	}

	/** A campaign that does not repeat stops on its last frame. */
	@Override
	public void showNext() {
		if (mInfo != null && !mInfo.isRepeat && getDisplayedChild() == getChildCount() - 1) {
			stopFlipping();
			return;
		}
		super.showNext();
	}
}
