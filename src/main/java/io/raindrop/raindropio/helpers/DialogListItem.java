package io.raindrop.raindropio.helpers;

/**
 * A row of DialogListAdapter: an id for the click handlers, a title, an optional right-hand text
 * and an icon drawable.
 */
public class DialogListItem {
    String id;
    String title;
    String rightText;
    int icon;

    public DialogListItem(String id, String title, int icon) {
        this(id, title, "", icon);
    }

    public DialogListItem(String id, String title, String rightText, int icon) {
        this.id = id;
        this.title = title;
        this.rightText = rightText;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public int getIcon() {
        return icon;
    }
}
