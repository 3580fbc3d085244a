/*
 * Holds the values of one survey banner entry as plain settable and readable fields, with no
 * checks or logic. The activity that parses the survey JSON fills an instance from an entry's
 * PicUrl, Url and LinkType.
 */
package com.aldatia.toollist_three.data;

import android.view.View;
import android.widget.ImageView;

public class NPSurveyData {
    private int index;
    private int bannerType = 0;
    /**
     * Values meant for bannerType, which starts as TYPE_PIC because its default is 0.
     */
    public static final int TYPE_PIC = 0;
    public static final int TYPE_WEBVIEW = 1;
    private String bannerUrl = "";  //banner 圖片連結
    private String webViewUrl = "";  //banner webview 連結
    /**
     * Unlike the two URL fields, this starts as null rather than an empty string, so it stays null
     * until setPreAppID is called.
     */
    private String preAppID; //banner 前往application 連結
    /**
     * Starts at 2 until set; the survey activity opens its browser prompt only when LinkType is 1.
     */
    private int linkType = 2;
    /**
     * The image and dot views are held as references only and are never created here.
     */
    private ImageView imageView;
    private View dotView;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBannerUrl(String url) {
        this.bannerUrl = url;
    }

    public void setType(int type) {
        this.bannerType = type;
    }

    public void setLinkType(int type) {
        this.linkType = type;
    }

    public void setWebViewUrl(String url) {
        this.webViewUrl = url;
    }

    public void setImageView(ImageView imageView){
        this.imageView = imageView;
    }

    public void setDotView(View dot){
        this.dotView = dot;
    }
    public void setPreAppID(String preAppID) {
        this.preAppID = preAppID;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return bannerType;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public String getPreAppID() {
        return preAppID;
    }

    public int getLinkType(){return linkType;}

    public ImageView getImageView() {
        return imageView;
    }

    public View getDotView(){
        return dotView;
    }
}
