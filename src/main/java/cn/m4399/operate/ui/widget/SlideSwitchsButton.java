/*
 * A toggle switch drawn as a fixed-size background with a ball that animates between the right end
 * (open) and the left end (closed). A drag toward the other end toggles once per gesture; a
 * release less than 5.5 pixels from the press point toggles as a tap. isOpen flips as soon as the
 * animation starts, while the background and the listener update only when it ends. The switch
 * starts open.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {
	/**
	 * These sizes are the pixel dimensions of the decoded bitmaps, which init uses only for
	 * measuring.
	 */
	private float bgWidth = 0.0F;
	private float bgHeight = 0.0F;
	private float ballWidth = 0.0F;
	/**
	 * This is the ball's travel, bgWidth minus ballWidth; for example, a 100-pixel background and
	 * a 40-pixel ball give 60.
	 */
	private float slideDistance;
	private boolean isOpen = true;

	ImageView ballView = null;
	private OnChangedListener changedListener = null;
	/**
	 * Set once a move has toggled during this gesture, so later moves and the release do not
	 * toggle again; ACTION_UP clears it.
	 */
	private boolean isDragging = false;
	private float downX = 0;

	public SlideSwitchsButton(Context context) {
		super(context);

		init();
	}

	public SlideSwitchsButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public void init() {
		Bitmap bitmapOpen = BitmapFactory.decodeResource(this.getResources(),
				ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));

		bgWidth = bitmapOpen.getWidth();
		bgHeight = bitmapOpen.getHeight();

		Bitmap bitmapBall = BitmapFactory.decodeResource(this.getResources(),
				ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
		ballWidth = bitmapBall.getWidth();

		slideDistance = bgWidth - ballWidth;

		ballView = new ImageView(getContext());
		ballView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
		// Places the ball at the right end, 1 pixel down, as a ballWidth square. onLayout is
		// empty, so this manual layout is what positions the ball.
		ballView.layout((int) slideDistance, 1, (int) (ballWidth + slideDistance), (int) ballWidth + 1);

		isOpen = true;
		setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
		addView(ballView);
		ballView.setVisibility(VISIBLE);
		setOnTouchListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size is fixed to the background bitmap, whatever the parent asks for.
		setMeasuredDimension((int) bgWidth, (int) bgHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
    // 触摸屏幕时刻
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// 判断是否开关 与滑动方向是否一致
			if (shouldToggle(downX, event.getX()) && !isDragging) {
				startSlideAnimation();
				isDragging = true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			// 判断手指离开屏幕时记录的最后位置 和手指按下屏幕时的位置一样则切换开关
			if (!isDragging && Math.abs(event.getX() - downX) < 5.5) {
				startSlideAnimation();
			}
			isDragging = false;
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private boolean shouldToggle(float lastX, float currentX) {
		float detaX = lastX - currentX;

		// A positive delta means the finger moved left. The switch toggles only when the finger
		// moves toward the other end: left while open, right while closed. A delta of zero never
		// toggles.
		return ((detaX > 0) && (isOpen)) || ((detaX < 0) && (!isOpen));
	}

	public void setOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}

	private void startSlideAnimation() {
		TranslateAnimation animation;
		if (isOpen) {
			// The ball rests laid out at the right end. Closing moves it by -slideDistance, and
			// setFillAfter holds it at the left end; opening animates it back to offset 0.
			animation = new TranslateAnimation(0, -slideDistance, 0, 0);
		} else {
			animation = new TranslateAnimation(-slideDistance, 0, 0, 0);
		}
		animation.setDuration(220);
		animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		animation.setFillAfter(true);
		// The state flips before the animation ends, so a toggle during the animation reads the
		// new value.
		isOpen = !isOpen;
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 先结束动画，根据开关状态更新背景
        // 再通知监听器开关的状态
				updateBackground();
				// setOnChangedListener must be called before the first toggle, because the field
				// starts null and is called here without a check.
				changedListener.onChanged(isOpen);
			}
		});

		// 背景图不移动，只是滑块滑动
		ballView.setAnimation(animation);
	}

	// 动画后根据开关的状态，修改背景图
	private void updateBackground() {
		if (isOpen) {// 开
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
		} else {// 关
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_close"));
		}
	}

	public interface OnChangedListener {
		void onChanged(boolean isOpen);
	}
}
