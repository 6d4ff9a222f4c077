// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api.TextObject): a plain message part.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
