/*
 * Holds the data for one list row: the ringtone's id string, an image resource id for the icon,
 * and the title and description that CustomBaseAdapter shows.
 */
package com.cn.jalrerex.freeringtone;

public class RowItem {
    private String id;
    private int imageId;
    private String title;
    private String desc;

    public RowItem(String id, int imageId, String title, String desc) {
        this.id = id;
        this.imageId = imageId;
        this.title = title;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
