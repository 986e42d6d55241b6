package com.meltevel.flashblink;

import android.graphics.drawable.Drawable;

/**
 * A contact and its flash timings, identified by key; ContactAdapter looks up checked entries by
 * that key.
 */
public class ContactItem {
	private String key;
	private String name;
	private int flashOnPause = 0;
	/**
	 * May stay null; ContactAdapter then shows a default avatar.
	 */
	private Drawable photo = null;
	private int flashOn = 0;
	private int shakeTime = 0;

	public String getName() {
		return name;
	}

	public void setFlashOnPause(int flashOnPause) {
		this.flashOnPause = flashOnPause;
	}

	public void setPhoto(Drawable d) {
		photo = d;
	}

	public ContactItem(String name, String key, int flashOn, int flashOnPause, int shakeTime) {
		this.name = name;
		this.key = key;
		this.flashOn = flashOn;
		this.flashOnPause = flashOnPause;
		this.shakeTime = shakeTime;

	}

	public void setFlashOn(int flashOn) {
		this.flashOn = flashOn;
	}

	public int getFlashOnPause() {
		return this.flashOnPause;
	}

	public Drawable getPhoto() {
		return photo;
	}

	public void setShakeTime(int shakeTime) {
		this.shakeTime = shakeTime;
	}

	/**
	 * icon is stored as the photo, and onTime and pauseTime as flashOn and flashOnPause.
	 */
	public ContactItem(String name, String key, Drawable icon, int onTime, int pauseTime, int shakeTime) {
		this.name = name;
		this.key = key;
		this.photo = icon;
		this.flashOn = onTime;
		this.flashOnPause = pauseTime;
		this.shakeTime = shakeTime;
	}

	public int getFlashOn() {
		return this.flashOn;
	}

	public String getKey() {
		return key;
	}

	public int getShakeTime() {
		return this.shakeTime;
	}
}
