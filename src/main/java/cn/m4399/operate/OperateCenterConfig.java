package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.config.SdkContext;

/**
 * Immutable snapshot built from Builder; values are copied in the constructor.
 */
public class OperateCenterConfig {
	/**
	 * The config for show the log when operating sdk.
	 */
	private boolean debugEnabled;
	
	/**
	 * The screen orientation in which the game fragment will show.
	 */
	private int mOrientation;
	
	/**
	 * Whether excess recharge is supported.
	 */
	private boolean supportExcess; 
	
	/**
	 * The game key.
	 */
	private String gameKey;
	
	/**
	 * Pop logo style
	 */
	private PopLogoStyle popLogoStyle;
	
	/**
	 * Window position
	 */
	private PopWinPosition popWinPosition;
	
	/**
	 * Application context.
	 */
	private Context mAppContext;
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	public Context getAppContext() {
		return mAppContext;
	}
	
	public OperateCenterConfig(Builder mBuilder) {
		super();
		this.mAppContext = mBuilder.appContext;
		this.debugEnabled = mBuilder.debugEnabled;
		this.mOrientation = mBuilder.orientation;
		this.supportExcess = mBuilder.supportExcess;
		this.gameKey = mBuilder.gameKey;
		this.popLogoStyle = mBuilder.popLogoStyle;
		this.popWinPosition = mBuilder.popWinPosition;
	}

	/**
	 * Orientation
	 * @return
	 */
	public int getOrientation() {
		return this.mOrientation;
	}
	
	/**
	 * Is support excess recharge method
	 * @return
	 */
	public boolean isSupporExcess() {
		return this.supportExcess;
	}
	
	/**
	 * get the position of float ball
	 * @return
	 */
	public PopWinPosition getPopWinPosition() {
		return this.popWinPosition;
	}
	
	/**
	 * the shape of float ball in here {@link PopLogoStyle}
	 * @return
	 */
	public int getPopLogoStyle() {
		int popLogoStyle = 0;
		// Maps the enum to 0..3 in declaration order; switching on a null style throws
		// NullPointerException, and the default keeps 0.
		switch (this.popLogoStyle) {
		case POPLOGOSTYLE_ONE:
			popLogoStyle = 0;
			break;
		case POPLOGOSTYLE_TWO:
			popLogoStyle = 1;
			break;
		case POPLOGOSTYLE_THREE:
			popLogoStyle = 2;
			break;
		case POPLOGOSTYLE_FOUR:
			popLogoStyle = 3;
			break;
		default:
			break;
		}
		return popLogoStyle;
	}
	
	/**
	 * get the game key
	 * @return
	 */
	public String getGameKey() {		
		return this.gameKey;
	}

	/**
	 * Pop logo style of the float ball.
	 */
	public enum PopLogoStyle {
		POPLOGOSTYLE_ONE,
		POPLOGOSTYLE_TWO,
		POPLOGOSTYLE_THREE,
		POPLOGOSTYLE_FOUR
	}

	/**
	 * Provide the position of bubble.
	 */
	public enum PopWinPosition {
		POS_LEFT,
		POS_BOTTOM,
		POS_RIGHT,
		POS_TOP
	}

	@Override
	public String toString() {
		return "OperateCenterConfig [mDebugEnabled=" + debugEnabled
				+ ", mOrientation=" + mOrientation + ", mSupportExcess=" + supportExcess
				+ ", mGameKey=" + gameKey + ", mPopLogoStyle=" + popLogoStyle
				+ ", mPopWinPosition=" + popWinPosition + "]";
	}



	public static class Builder {
		boolean debugEnabled;
		int orientation;
		boolean supportExcess;
		String gameKey;
		PopLogoStyle popLogoStyle;
		PopWinPosition popWinPosition;
		Context appContext;
		
		public Builder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}
		
		public Builder setOrientation(int orientation) {
			// Only 0, 1, 6 and 7 are accepted; any other value keeps the previous orientation,
			// which is still written to the property.
			if (orientation == 0 || orientation == 1|| orientation == 6 || orientation == 7 ) {
				this.orientation = orientation;
			}
			// Store the info of orientation.
			SdkContext.getInstance().setProperty("screen_orientation", String.valueOf(this.orientation));
			return this;
		}
		
		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}
		
		public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
			this.popLogoStyle = popLogoStyle;
			return this;
		}
		
		public Builder setGameKey(String gameKey) {
			this.gameKey = gameKey;
			return this;
		}
		
		public Builder setPopWinPosition(PopWinPosition position) {
			this.popWinPosition = position;
			return this;
		}
		
		
		public Builder(Context context) {
			initDefaultValues();
			// Keeps the application context, not the passed activity, so the config does not hold
			// an activity alive.
			this.appContext = context.getApplicationContext();
			
		}
		
		public OperateCenterConfig build() {
			return new OperateCenterConfig(this);
		}
		
		/*
		 * Param initialize
		 */
		private void initDefaultValues() {
			this.debugEnabled = false;
			this.orientation = 0; 
			this.supportExcess = false; 
			// Default game key used when setGameKey is never called.
			this.gameKey = "40027";
			this.popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
			this.popWinPosition = PopWinPosition.POS_LEFT;		
		}
			
	}
}
