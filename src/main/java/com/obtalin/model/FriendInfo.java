/*
 * Indexes a user's nickname for sorting and searching a contact list. initPinyin converts each
 * character through PinyinUtils where it can, building an upper-case spelling, a string of
 * initials, and mAllIndex, the end offset in the spelling of each name character. find uses these
 * to match a key and returns the matched range. compareTo sorts by the spelling and puts '#'
 * entries last. isDirty stays true until initPinyin finishes on a non-empty nickname.
 */
package com.obtalin.model;

import com.obtalin.util.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendInfo implements Comparable<FriendInfo> {

    private static final String TAG = FriendInfo.class.getSimpleName();

    public static final int SEARCH_BY_NAME = 0;
    public static final int SEARCH_BY_UID = 1;

    public boolean isDirty = true;

    public UserInfo userInfo;
    public String pinyin;
    public String aleph;
    public char firstAleph;
    public String upperCase;

    public Position position;

    /**
     * Entry i is the spelling length after name character i, so the values only rise. The list is
     * cleared and rebuilt on each initPinyin.
     */
    private List<Integer> mAllIndex = new ArrayList<>();

    public FriendInfo() {
        this(null);
    }

    public FriendInfo(UserInfo userInfo) {
        if(userInfo != null){
            initPinyin(userInfo);
        }
    }

    public void initPinyin(UserInfo userInfo) {
        if(userInfo == null){
            return;
        }
        mAllIndex.clear();
        this.userInfo = userInfo;
        String name = userInfo.getNick();

        // A null or empty nickname returns after setting userInfo, so upperCase, pinyin and
        // firstAleph keep their earlier values and isDirty is not cleared.
        if (name == null || name.length() == 0) {
            return;
        }

        StringBuffer pinyinBuffer = new StringBuffer();
        StringBuffer allAlephBuffer = new StringBuffer();
        int len = name.length();
        boolean hasPinyin = false;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            String pinyin = PinyinUtils.hanziToPinyin(c);
            if (pinyin != null) {
                // Records where this character's spelling ends. For example, if the first
                // character spells five letters, the first entry is 5.
                mAllIndex.add(pinyinBuffer.length() + pinyin.length());
                pinyinBuffer.append(pinyin);

                char aleph = pinyin.charAt(0);
                allAlephBuffer.append(aleph);
                hasPinyin = true;
            }else {
                // A character without pinyin counts as one letter and is copied unchanged into
                // both buffers.
                mAllIndex.add(pinyinBuffer.length() + 1);
                pinyinBuffer.append(c);
                allAlephBuffer.append(c);
            }
        }

        this.upperCase = name.toUpperCase();

        char alpha;

        // If no character had pinyin, pinyin and aleph become null, and both sorting and the
        // initial fall back to the upper-cased name.
        if(hasPinyin){
            this.pinyin = pinyinBuffer.toString().toUpperCase();
            this.aleph = allAlephBuffer.toString().toUpperCase();
            alpha = this.pinyin.charAt(0);
        }else {
            this.pinyin = null;
            this.aleph = null;
            alpha = this.upperCase.charAt(0);
        }

        // Only an ASCII capital letter becomes the section initial; a digit, a symbol or any other
        // script gives '#'.
        if (alpha >= 'A' && alpha <= 'Z') {
            this.firstAleph = alpha;
        } else {
            this.firstAleph = '#';
        }

        isDirty = false;
    }

    /**
     * Tries four matches in order and returns the first that hits: a substring of the upper-cased
     * name, a substring of the decimal uid (tagged SEARCH_BY_UID), a prefix of the spelling, then
     * a prefix of the initials. Returns null for a null or empty key, when upperCase was never
     * set, or when nothing matches.
     */
    public Position find(String key) {

        Position position = null;
        if (key == null || key.length() == 0 || upperCase == null) {
            return position;
        }

        String srcKey = key.toUpperCase();
        int len = key.length();

        int index = upperCase.indexOf(srcKey);
        if (index >= 0) {
            // The end is exclusive: key "an" in "DANA" gives [1, 3], with tag left at 0
            // (SEARCH_BY_NAME).
            position = new Position(index, index + len);
        } else {
            String uid = String.valueOf(userInfo.getUid());
            index = uid.indexOf(srcKey);
            if (index >= 0) {
                position = new Position(index, index + len);
                position.tag = SEARCH_BY_UID;
            }else {
                if (pinyin != null) {
                    if (pinyin.startsWith(srcKey)) {
                        // A spelling-prefix match is mapped back to name characters, so end is the
                        // number of characters the key's letters reach into. A -1 from the lookup
                        // gives a start of -1 too.
                        int end = getPositionFromPinyinIndex(len);
                        if (end < 0) {
                            position = new Position(-1, end);
                        }else {
                            position = new Position(0, end);
                        }
                    } else {
                        if (aleph.startsWith(srcKey)) {
                            // Initials map one-to-one onto name characters, so the key length is
                            // also the character count: "ZS" covers [0, 2].
                            position = new Position(0, len);
                        }
                    }
                }
            }
        }



        return position;
    }

    /**
     * Returns pinyin when any character had one, otherwise the upper-cased name. The result is
     * null only if neither was ever set.
     */
    public String getCompareString() {
        return pinyin == null ? upperCase : pinyin;
    }

    /**
     * A null compare string sorts first, and two nulls are equal. Entries whose initial is '#'
     * sort after letter entries, and within each group the compare strings decide. Example:
     * initials 'A' against '#' give -1, and '#' against 'A' give the default 1.
     */
    @Override
    public int compareTo(FriendInfo o) {

        int result = 1;
        String left = getCompareString();
        String right = o.getCompareString();
        if (left == null || right == null) {
            if (left == right) {
                result = 0;
            } else if (left == null) {
                result = -1;
            }
            return result;
        }
        char a = this.firstAleph;
        char b = o.firstAleph;
        if (a == '#' && b == '#') {
            result = left.compareTo(right);
        } else if (a != '#') {
            if (b == '#') {
                result = -1;
            } else {
                result = left.compareTo(right);
            }
        }

        return result;
    }

    /**
     * Converts a count of spelling letters into the number of name characters needed to cover
     * them. This is the position, counted from 1, of the first character whose end offset is at
     * least pinyinIndex. With offsets [5, 8], 6 letters give 2, and 9 letters give -1.
     */
    public int getPositionFromPinyinIndex(int pinyinIndex) {
        if (mAllIndex == null) {
            return -1;
        }

        int result = 1;
        for (int i : mAllIndex) {
            if (pinyinIndex > i) {
                result++;
            } else {
                return result;
            }
        }

        return -1;
    }

    public static class Position {
        public int start;
        public int end;

        public int tag;

        public Position() {
        }

        public Position(int s, int e) {
            this.start = s;
            this.end = e;
        }

        @Override
        public String toString() {
            return "[start:" + this.start + ", end:" + this.end + "]";
        }
    }
}
