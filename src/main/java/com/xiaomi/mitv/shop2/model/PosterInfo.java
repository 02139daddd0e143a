/*
 * Holds an intro index and an album index, and the constructor overwrites both -1 defaults.
 */
package com.xiaomi.mitv.shop2.model;

public class PosterInfo {
	public PosterInfo(int introIndex, int albumIndex){
		mIntroIndex = introIndex;
		mAlbumIndex = albumIndex;
	}
	
	public int mIntroIndex = -1;
	public int mAlbumIndex = -1;
}
