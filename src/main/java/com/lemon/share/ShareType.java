package com.lemon.share;

/**
 * Where a share goes: the system share sheet or one of the social apps.
 */
public enum ShareType {
    /**
     * The order defines ordinal(); keep it if ordinals are stored.
     */
    SHARE_TYPE_DEFAULT,
    SHARE_TYPE_WECHAT,
    SHARE_TYPE_WECHATTIMELINE,
    SHARE_TYPE_TECENTQQ,
    SHARE_TYPE_QZONE,
    SHARE_TYPE_MICROBLOG
}
