package com.obtalin.model;

/**
 * A user on a rank list.
 */
public class RankUser {
    public int uid;
    public String nickname;
    public String avatarUrl;
    public int score;
}
