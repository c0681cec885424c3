/*
 * A feed item read from JSON whose meaning depends on its numeric type. toObject copies the common
 * keys and then reshapes fields for types 2 and 3. toJson is the filtering entry point: it parses
 * only types 1 to 4 and reports whether it did. isPlaying is never set from JSON and backs the
 * IPlay check.
 */
package com.obtalin.model;

import com.obtalin.template.IJsonToObject;
import com.obtalin.template.IPlay;

import org.json.JSONObject;

public class FeedInfo implements IJsonToObject, IPlay {

	public int type;
	public String comment;
	public long birthday;
	public long createTime;
	public long createAt;
	public String desc;
	public String nickname;
	public long melodyId;
	public String mp3;
	public int commentTotal;
	public String photo;
	public String sign;
	public int id;
	public int area;
	public String name;
	public String device;
	public int length;
	public String head;
	public String place;
	public int listen;
	public String originalArtist;
	public String lyric;
	public boolean isPlaying;
	public boolean isDel;
	public int sex;
	public int praiseTotal;
	public String mel;
	public boolean isVedio;
	public boolean isChorus;
	public int chorusCreator;
	public String chorusInfo;
	public int uid;
	public int singWithMic;
	public String size;
	public int chorusSourceId;
	public int eqIndex;
	public SongOwner owner;
	
	public FeedInfo() {
		
	}
	
	/**
	 * Parses JSON rather than building it. Type 3 parses and returns true. Type 0, type 5 or a
	 * missing type returns false and sets only type.
	 */
	public boolean toJson(JSONObject jsonObject) {
		type = jsonObject.optInt("type");
		if (type > 0 && type <= 4) {
			toObject(jsonObject);
			return true;
		}
		return false;
	}
	
	@Override
	public void toObject(JSONObject json) {
		type = json.optInt("type");
		comment = json.optString("comment");
		uid = json.optInt("uid");
		birthday = json.optLong("birthday");
		createTime = json.optLong("createTime");
		createAt = json.optLong("createAt");
		sex = json.optInt("sex");
		// The JSON counts praiseCount and commentCount land in praiseTotal and commentTotal.
		praiseTotal = json.optInt("praiseCount");
		desc = json.optString("desc");
		nickname = json.optString("nickname");
		melodyId = json.optLong("melodyId");
		mp3 = json.optString("mp3");
		commentTotal = json.optInt("commentCount");
		photo = json.optString("photo");
		sign = json.optString("sign");
		id = json.optInt("id");
		area = json.optInt("area");
		name = json.optString("name");
		device = json.optString("device");
		length = json.optInt("length");
		head = json.optString("head");
		place = json.optString("place");
		listen = json.optInt("listen");
		originalArtist = json.optString("originalArtist");
		lyric = json.optString("lyric");
		isDel = json.optBoolean("isDel");
		singWithMic = json.optInt("singWithMic");
		// The null default separates a missing key from an empty one. Only the exact lowercase
		// "video" sets isVedio.
		String mode = json.optString("mode", null);
		isVedio = mode == null ? false : mode.equals("video");
		// True only when the value is 1; any other number leaves it false.
		isChorus = json.optInt("isChorus") == 1;
		chorusCreator = json.optInt("chorusCreator");
		// chorusInfo and size stay null when absent, unlike the other strings, which default to
		// empty.
		chorusInfo = json.optString("chorusInfo", null);
		size = json.optString("size", null);
		mel = json.optString("mel");
		chorusSourceId = json.optInt("chorusSourceId");
		eqIndex = json.optInt("eqIndex");
		// Type 2 reads a nested songOwner unless the item is deleted, so owner stays null for
		// deleted items. Type 3 reuses fields for a link: url goes into mp3, title into
		// originalArtist, content into name and image into photo, overwriting the values read
		// above.
		if (type == 2) {
			if (!isDel) {
				JSONObject songOwnerJsonObject = json.optJSONObject("songOwner");
				owner = new SongOwner(songOwnerJsonObject);
			}
		}else if (type == 3) {
			mp3 = json.optString("url");
			originalArtist = json.optString("title");
			// A type-3 item without a title shows its url instead: title "" and url "x" give
			// originalArtist "x".
			if (originalArtist == null || originalArtist.length() == 0) {
				originalArtist = mp3;
			}
			name = json.optString("content");
			photo = json.optString("image");
		}
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}
	
	/**
	 * A non-static inner class, so each owner keeps a reference to its FeedInfo and needs an
	 * enclosing instance to be created.
	 */
	public class SongOwner {
		public int uid;
		public int sex;
		public int area;
		public String nickName;
		public String sign;
		public String head;
		public long birthday;
		public SongOwner(JSONObject jsonObject) {
			uid = jsonObject.optInt("uid");
			sex = jsonObject.optInt("sex");
			area = jsonObject.optInt("area");
			nickName = jsonObject.optString("nickname");
			sign = jsonObject.optString("sign");
			head = jsonObject.optString("head");
			birthday = jsonObject.optLong("birthday");
		}
	}

}
