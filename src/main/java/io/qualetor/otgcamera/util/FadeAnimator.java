/*
 * Fades a view in and out with alpha animations, and can hide it again after a set time. When show
 * or hide interrupts a running fade, it reads that fade's current alpha, so the new fade starts
 * from there and its duration is scaled to the distance left. End callbacks are posted to the
 * view, and they only change state if their animation is still the current one. The hide timer
 * calls hide on the main thread once the display interval has passed.
 */
package io.qualetor.otgcamera.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class FadeAnimator {

	/**
	 * isVisible is true in every state but hidden, so a view that is still fading out counts as
	 * visible.
	 */
	private enum FadeState {
		hidden, fadingIn, visible, fadingOut
	}
	private View mView;
	private FadeState mState;
	private long mFadeInterval;
	/**
	 * How long the view stays shown after fading in; Long.MAX_VALUE means it stays until hide is
	 * called.
	 */
	private long mDisplayInterval = 0;
	private Animation mAnimation;
	private MainThreadTimer mHideTimer = new MainThreadTimer();

	public FadeAnimator(View view, long fadeInterval) {
		mView = view;
		mFadeInterval = fadeInterval;
		mView.setVisibility(View.GONE);
		mState = FadeState.hidden;
	}

	public void show() {
		// Long.MAX_VALUE is the value that means no timed hide.
		show(Long.MAX_VALUE);
	}

	public boolean isVisible() {
		return mState != FadeState.hidden;
	}

	public void show(long displayInterval) {
		// The interval is stored before the switch, so a call made during a fade-in still sets the
		// interval used when that fade-in ends, even though the call returns at once.
		mDisplayInterval = displayInterval;
		float fromAlpha;
		switch (mState) {
			case fadingIn:
				return;
			case visible:
				if (mDisplayInterval == Long.MAX_VALUE) {
					mHideTimer.cancel();
				} else {
					mHideTimer.schedule(this::hide, mDisplayInterval);
				}
				return;
			case fadingOut: {
				// The fade-in reverses from the fading-out animation's current alpha, and stays at
				// 0 if that animation gives no transformation at the current time.
				fromAlpha = 0.0f;
				Animation oldAnimation = mAnimation;
				mAnimation = null;
				if (oldAnimation != null) {
					Transformation temp = new Transformation();
					if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
							temp)) {
						fromAlpha = temp.getAlpha();
					}
					oldAnimation.cancel();
				}
				break;
			}
			case hidden:
			default:
				fromAlpha = 0.0f;
				break;
		}
		mAnimation = new AlphaAnimation(fromAlpha, 1.0f);
		// Keeps the final alpha on the view once the animation ends.
		mAnimation.setFillAfter(true);
		// The duration shrinks with the distance left: with mFadeInterval 400 and fromAlpha 0.25,
		// the fade takes 300 ms.
		mAnimation.setDuration((int) (mFadeInterval * (1.0f - fromAlpha)));
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				mView.post(() -> {
					// A cancelled or replaced animation still reports its end, but mAnimation has
					// changed by then, so its late callback leaves the state alone.
					if (animation == mAnimation) {
						mState = FadeState.visible;
						mAnimation = null;
						if (mDisplayInterval != Long.MAX_VALUE) {
							mHideTimer.schedule(FadeAnimator.this::hide, mDisplayInterval);
						}
					}
				});
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}
		});
		mState = FadeState.fadingIn;
		mView.setVisibility(View.VISIBLE);
		mView.startAnimation(mAnimation);
	}

	public void hideInstantly() {
		Animation oldAnimation = mAnimation;
		if (oldAnimation != null) {
			mAnimation = null;
			oldAnimation.cancel();
		}
		mHideTimer.cancel();
		mState = FadeState.hidden;
		mDisplayInterval = 0;
		// Detaches the last animation, so its kept alpha no longer applies once the view is shown
		// again.
		mView.clearAnimation();
		mView.setVisibility(View.GONE);
	}

	public void hide() {
		// A hide, timed or not, ends any timed hide still pending.
		mHideTimer.cancel();
		float fromAlpha = 1.0f;
		switch (mState) {
			case fadingOut:
			case hidden:
				return;
			case fadingIn: {
				Animation oldAnimation = mAnimation;
				mAnimation = null;
				if (oldAnimation != null) {
					Transformation temp = new Transformation();
					if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
							temp)) {
						fromAlpha = temp.getAlpha();
					}
					oldAnimation.cancel();
				}
				// The break is missing on purpose
			}
			case visible: {
				mAnimation = new AlphaAnimation(fromAlpha, 0.0f);
				mAnimation.setFillAfter(true);
				// Scaled like the fade-in: starting from alpha 0.6 with mFadeInterval 400 gives
				// 240 ms.
				mAnimation.setDuration((int) (mFadeInterval * fromAlpha));
				mAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(final Animation animation) {

					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						mView.post(() -> {
							if (animation == mAnimation) {
								// Only the end of the current fade-out hides the view and resets
								// the display interval.
								mState = FadeState.hidden;
								mView.setVisibility(View.GONE);
								mAnimation = null;
								mDisplayInterval = 0;
							}
						});
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {

					}
				});
				mState = FadeState.fadingOut;
				mView.startAnimation(mAnimation);
				break;
			}
			default:
				break;
		}
	}
}
