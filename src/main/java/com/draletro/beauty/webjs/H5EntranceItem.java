/*
 * Plain holder for one entrance entry: the image URL shown, the jump URL (which also identifies
 * the survey entry), the project tag sent with reports, and a weight.
 */
package com.draletro.beauty.webjs;

public class H5EntranceItem {
    private String imageUrl;
    private String jumpUrl;
    private String project;
    private int weight;

    public H5EntranceItem(String imageUrl, String jumpUrl, String project, int weight) {
        this.imageUrl = imageUrl;
        this.jumpUrl = jumpUrl;
        this.project = project;
        this.weight = weight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public String getProject() {
        return project;
    }
}
