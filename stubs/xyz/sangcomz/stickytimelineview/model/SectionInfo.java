// Small replacement for the sticky timeline view library: the label of one section header.
package xyz.sangcomz.stickytimelineview.model;

public class SectionInfo {
    public final String title;
    public final String subTitle;

    public SectionInfo(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }
}
