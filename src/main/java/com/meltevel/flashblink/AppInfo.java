package com.meltevel.flashblink;

import android.graphics.drawable.Drawable;

/**
 * Per-app flash settings; the no-argument form starts with an empty name and package and all
 * timings at zero.
 */
public class AppInfo {
	private CharSequence name = "";
	private int flashOnPause = 0;
	private Drawable icon = null;
	private String packageName = "";
	private int flashOn = 0;
	private int shakeTime = 0;

	public CharSequence getName() {
		return name;
	}

	public void setFlashOnPause(int flashOnPause) {
		this.flashOnPause = flashOnPause;
	}

	public void setIcon(Drawable d) {
		icon = d;
	}

	public int getFlashOnPause() {
		return this.flashOnPause;
	}

	public AppInfo() {
	}

	public void setFlashOn(int flashOn) {
		this.flashOn = flashOn;
	}

	public Drawable getIcon() {
		return icon;

	}

	public void setShakeTime(int shakeTime) {
		this.shakeTime = shakeTime;
	}

	/**
	 * Leaves icon null; AppAdapter hands it to the image view as it is.
	 */
	public AppInfo(String packageName, CharSequence name, int flashOn, int flashOnPause, int shakeTime) {
		this.packageName = packageName;
		this.name = name;
		this.flashOn = flashOn;
		this.flashOnPause = flashOnPause;
		this.shakeTime = shakeTime;

	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * onTime and pauseTime are stored as flashOn and flashOnPause.
	 */
	public AppInfo(String packageName, CharSequence name, Drawable icon, int onTime, int pauseTime, int shakeTime) {
		this.packageName = packageName;
		this.name = name;
		this.icon = icon;
		this.flashOn = onTime;
		this.flashOnPause = pauseTime;
		this.shakeTime = shakeTime;
	}

	public int getFlashOn() {
		return this.flashOn;
	}

	public int getShakeTime() {
		return this.shakeTime;
	}

	@Override
	public String toString() {
		// shakeTime and icon are not included.
		return "Data [NAME:" + this.name + "\n PAckage:" + this.packageName + "\n FlashOn:" + this.flashOn
				+ "\n flashonPause" + this.flashOnPause;
	}
}
