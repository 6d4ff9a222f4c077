package com.lemon.share;

/**
 * What every share of a channel carries besides the content: the page a link share points to.
 */
public class ShareParams {
    /**
     * The link a page share points to; set once.
     */
    private final String targetUrl;

    public ShareParams(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
