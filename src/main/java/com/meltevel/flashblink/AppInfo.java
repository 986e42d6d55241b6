/*
 * Holds one app's package name, label, icon and three flash timing values, which AppAdapter shows
 * and keys by package name. Fields default to empty text, no icon and zero timings, so the
 * no-argument constructor yields a blank entry. Name and package name have no setters and are
 * fixed only by the constructors.
 */
package com.meltevel.flashblink;

import android.graphics.drawable.Drawable;

public class AppInfo {
	private CharSequence name = "";
	private int flashOnPause = 0;
	private Drawable icon = null;
	private String packageName = "";
	private int flashOn = 0;
	private int flashCount = 0;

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

	public void setFlashCount(int flashCount) {
		this.flashCount = flashCount;
	}

	/**
	 * Leaves icon null, so AppAdapter passes null to setImageDrawable and the row shows no icon.
	 */
	public AppInfo(String packageName, CharSequence name, int flashOn, int flashOnPause, int flashCount) {
		this.packageName = packageName;
		this.name = name;
		this.flashOn = flashOn;
		this.flashOnPause = flashOnPause;
		this.flashCount = flashCount;

	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Same as the five-value constructor plus an icon; onTime and pauseTime go into flashOn and
	 * flashOnPause.
	 */
	public AppInfo(String packageName, CharSequence name, Drawable icon, int onTime, int pauseTime, int flashCount) {
		this.packageName = packageName;
		this.name = name;
		this.icon = icon;
		this.flashOn = onTime;
		this.flashOnPause = pauseTime;
		this.flashCount = flashCount;
	}

	public int getFlashOn() {
		return this.flashOn;
	}

	public int getFlashCount() {
		return this.flashCount;
	}

	@Override
	public String toString() {
		// flashCount and icon are not included.
		return "Data [NAME:" + this.name + "\n PAckage:" + this.packageName + "\n FlashOn:" + this.flashOn
				+ "\n flashonPause" + this.flashOnPause;
	}
}
