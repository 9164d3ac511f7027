/*
 * Immutable user profile whose fields are all set once, through a constructor that takes them in
 * declaration order. Only nickname and bio have getters. The id, username, avatar URL, the three
 * counts, version, vip flag and creation time are stored but have no accessors.
 */
package com.ixsarix.xyzj.model;

/**
 * 用户资料
 */
public class User {
    private final Long id;
    private final String username;
    private final String nickname;
    private final String avatarUrl;
    private final String bio;
    private final int followCount;
    private final int fansCount;
    private final int likeCount;
    private final String version;
    private final boolean vip;
    private final long createTime;

    public User(Long id, String username, String nickname, String avatarUrl, String bio,
                int followCount, int fansCount, int likeCount, String version, boolean vip,
                long createTime) {
        this.id = id;
        this.username = username;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.bio = bio;
        this.followCount = followCount;
        this.fansCount = fansCount;
        this.likeCount = likeCount;
        this.version = version;
        this.vip = vip;
        this.createTime = createTime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBio() {
        return bio;
    }
}
