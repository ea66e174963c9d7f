package io.raindrop.raindropio;

import java.util.ArrayList;

/**
 * A drawer group: its title, whether it is collapsed, its place in the list and its collections.
 */
public class Group {
    public String title;
    public boolean hidden;
    public int sort;
    public ArrayList<Collection> collections;

    public Group(String title, boolean hidden, int sort, ArrayList<Collection> collections) {
        this.title = title;
        this.hidden = hidden;
        this.sort = sort;
        this.collections = collections;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
