/*
 * Holds one contact's display name, lookup key, optional photo and three flash timing values.
 * ContactAdapter uses the key to look up entries in its checked map. Name and key are set only by
 * the constructors, while the photo and timings can be changed through setters.
 */
package com.meltevel.flashblink;

import android.graphics.drawable.Drawable;

public class ContactItem {
	private String key;
	private String name;
	private int flashOnPause = 0;
	private Drawable photo = null;
	private int flashOn = 0;
	private int flashCount = 0;

	public String getName() {
		return name;
	}

	public void setFlashOnPause(int flashOnPause) {
		this.flashOnPause = flashOnPause;
	}

	public void setPhoto(Drawable d) {
		photo = d;
	}

	/**
	 * Leaves photo null, which ContactAdapter shows as the default avatar.
	 */
	public ContactItem(String name, String key, int flashOn, int flashOnPause, int flashCount) {
		this.name = name;
		this.key = key;
		this.flashOn = flashOn;
		this.flashOnPause = flashOnPause;
		this.flashCount = flashCount;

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

	public void setFlashCount(int flashCount) {
		this.flashCount = flashCount;
	}

	/**
	 * The icon argument becomes the photo; onTime and pauseTime go into flashOn and flashOnPause.
	 */
	public ContactItem(String name, String key, Drawable icon, int onTime, int pauseTime, int flashCount) {
		this.name = name;
		this.key = key;
		this.photo = icon;
		this.flashOn = onTime;
		this.flashOnPause = pauseTime;
		this.flashCount = flashCount;
	}

	public int getFlashOn() {
		return this.flashOn;
	}

	public String getKey() {
		return key;
	}

	public int getFlashCount() {
		return this.flashCount;
	}
}
