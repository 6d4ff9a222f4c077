// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api.ImageObject): a plain message part.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String identify;
    public String imagePath;
}
