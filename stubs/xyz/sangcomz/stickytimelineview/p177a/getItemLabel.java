// Small replacement for the sticky timeline view library: the label of one section header.
package xyz.sangcomz.stickytimelineview.p177a;

public class getItemLabel {
    public final String title;
    public final String subTitle;

    public getItemLabel(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }
}
