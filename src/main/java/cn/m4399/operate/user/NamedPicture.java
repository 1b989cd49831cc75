/*
 * Pairs a picture URL with a display name; both are set once in the constructor and never changed.
 */
package cn.m4399.operate.user;

/**
 * 带名称的图片
 *  
 */
public class NamedPicture  {
    private String name;
    private String pictureUrl;

    public NamedPicture(String name, String pictureUrl) {
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
