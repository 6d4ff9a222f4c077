// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): a plain message part.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public VideoSourceObject videoSourceObject;
}
