/*
 * Holds user fields and a change-flag word; the copy constructor copies every field and the flags,
 * which UserInfoStorage uses when cloning pooled entries.
 */
package com.lemon.faceu.common.storage2;

public class UserInfo
{
    long timestamp;

    String mUid;
    String nickname;
    String avatarUrl;
    String sessionToken;

    int mChangeFlags;

    public UserInfo()
    {
    }

    public UserInfo(UserInfo copy)
    {
        timestamp = copy.timestamp;
        mUid = copy.mUid;
        nickname = copy.nickname;
        avatarUrl = copy.avatarUrl;
        sessionToken = copy.sessionToken;
        mChangeFlags = copy.mChangeFlags;
    }


}
