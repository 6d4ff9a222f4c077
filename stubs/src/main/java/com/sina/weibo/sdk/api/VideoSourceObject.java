// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api.VideoSourceObject): a plain message part.
package com.sina.weibo.sdk.api;

public class VideoSourceObject {
    public android.net.Uri videoPath;
}
