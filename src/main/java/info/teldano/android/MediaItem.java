/*
 * Holds a title, image path and URL given to the constructor; only the image path can change
 * afterwards, through setImagePath.
 */
package info.teldano.android;

public class MediaItem {

    private String url;
    private String imagePath;
    private String title;

    public MediaItem(String theTitle, String theImagePath, String theUrl) {
        this.title = theTitle;
        this.imagePath = theImagePath;
        this.url = theUrl;
    }

    public String getUrl() {
        return this.url;
    }
    public String getTitle() {
        return this.title;
    }
    public String getImagePath(){
        return this.imagePath;
    }
    public void setImagePath(String path) {
        this.imagePath = path;
    }

}
