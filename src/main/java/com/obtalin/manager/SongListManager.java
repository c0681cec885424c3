/*
 * Lazily created singleton that returns one fixed asset path for an mp3 file.
 */
package com.obtalin.manager;

public class SongListManager {
	private static SongListManager instance;
	
	private SongListManager(){
		
	}
	
	public static SongListManager getInstance() {
		if (instance == null) {
			instance = new SongListManager();
		}

		return instance;
	}
	
	public String getTextMp3Path(){
		return "/assets/song/zghrjjlb.mp3";
	}
}
