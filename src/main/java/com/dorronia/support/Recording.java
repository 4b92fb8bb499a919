/*
 * Data holder for a recording entry: flags, counts, a position, a broadcaster id and string fields
 * such as URLs, location, date, time, archive id and duration. They are set through the full
 * constructor and read through getters. The no-argument constructor leaves placeholders: "0" for
 * the URL, location and archive fields, "-1" for date and time, "00:00" for duration, -1 for the
 * counts and the id, and false for the flags. toString lists every field.
 */
package com.dorronia.support;

public class Recording {
    private boolean hasImage = false;
    private boolean hideViews = false;
    private boolean liked = false;
    private boolean hasOffers = false;
    private int position = 0;
    /**
     * Every string field starts with a string sentinel, so the getters of a default instance never
     * return null.
     */
    private String url = "0";
    private String shareUrl = "0";
    private String previewUrl = "0";
    private String location = "0";
    private String date = "-1";
    private String time = "-1";
    private String archiveId = "0";
    private String duration = "00:00";
    private int views = -1;
    private int likes = -1;
    private int broadcasterId = -1;

    public Recording() {}

    /**
     * hasImage is not a parameter and stays false. Arguments run booleans, then ints, then
     * strings.
     */
    public Recording(boolean hideViews, boolean liked, boolean hasOffers, int position, int views,
                     int likes, int broadcasterId,
                     String url, String shareUrl, String previewUrl, String location, String date,
                     String time, String archiveId, String duration) {

        this.hideViews = hideViews;
        this.liked = liked;
        this.hasOffers = hasOffers;
        this.position = position;
        this.views = views;
        this.likes = likes;
        this.broadcasterId = broadcasterId;
        this.url = url;
        this.shareUrl = shareUrl;
        this.previewUrl = previewUrl;
        this.location = location;
        this.date = date;
        this.time = time;
        this.archiveId = archiveId;
        this.duration = duration;
    }

    public boolean isLiked() {
        return this.liked;
    }

    public String getUrl() {
        return this.url;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public String getPreviewUrl() { return this.previewUrl; }

    public String getLocation() {
        return this.location;
    }

    public String getDate() {
        return this.date;
    }

    public String getTime() {
        return this.time;
    }

    public String getArchiveId() {
        return this.archiveId;
    }

    public String getDuration() {
        return this.duration;
    }

    public int getBroadcasterId() {
        return this.broadcasterId;
    }

    public boolean hasOffers() {
        return this.hasOffers;
    }

    /**
     * Keys use m-prefixed names that differ from the fields; liked, for example, prints as
     * mIsLike. views, likes and broadcasterId are quoted like the strings, while the booleans and
     * position are not. hasImage is printed even though it has no getter.
     */
    @Override
    public String toString() {
        return "Recording {" +
                "mIsHideViews=" +hideViews +
                ", mIsLike=" +liked +
                ", mHasOffers=" +hasOffers +
                ", mPosition=" +position +
                ", mLocation=" +"'"+location + '\'' +
                ", mUrl=" +"'"+url + '\'' +
                ", mShareUrl=" +"'"+shareUrl + '\'' +
                ", mPreviewUrl=" +"'"+previewUrl + '\'' +
                ", mDate=" +"'"+date + '\'' +
                ", mTime=" +"'"+time + '\'' +
                ", mArchiveId=" +"'"+archiveId + '\'' +
                ", mDuration=" +"'"+duration + '\'' +
                ", mViews=" +"'"+views + '\'' +
                ", mLikes=" +"'"+likes + '\'' +
                ", mBroadcasterId=" +"'"+broadcasterId + '\'' +
                ", mHasImage=" + hasImage +
                '}';
    }
}
