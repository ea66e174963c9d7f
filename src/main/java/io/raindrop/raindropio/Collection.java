/*
 * Holds one collection's fields, starting from defaults of 0, empty strings and false, and turns
 * them into request parameters for the API.
 */
package io.raindrop.raindropio;

import com.loopj.android.http.RequestParams;

public class Collection {

	int id = 0;
	int count = 0;
	int parentId = 0;
	int level = 0;

	String title = "";
	String excerpt = "";
	String cover = "";
	String cover_path = "";
	String view = "";
	String searchQuery = "";

	Boolean isPublic = false;
	Boolean isAuthor = false;
	
	public Collection() {
	}

	/**
	 * Sets only the listed fields; parentId, level, cover_path, searchQuery and isAuthor keep
	 * their defaults.
	 */
	public Collection (int id, String title, String excerpt, String cover, int count, Boolean isPublic, String view)
	{
		this.id = id;
		this.title = title;
		this.excerpt = excerpt;
		this.cover = cover;
		this.count = count;
		this.isPublic = isPublic;
		this.view = view;
	}

	public int getId() {
		return id;
	}
	public void setId(final int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(final String title) {
		this.title = title;
	}

	public String getExcerpt() {
		return excerpt;
	}
	public void setExcerpt(final String excerpt) {
		this.excerpt = excerpt;
	}

	public String getCover() {
		return cover;
	}
	public void setCover(final String cover) {
		this.cover = cover;
	}

	public String getCover_path() {
		return cover_path;
	}
	public void setCover_path(final String cover_path) {
		this.cover_path = cover_path;
	}

	public int getCount() {
		return count;
	}
	public void setCount(final int count) {
		this.count = count;
	}

	public Boolean getIsPublic() {
		return isPublic;
	}
	public void setIsPublic(final Boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getView() {
		return view;
	}
	public void setView(final String view) {
		this.view = view;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(final int id) {
		this.parentId = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public boolean getIsAuthor() {
		return isAuthor;
	}

	public void setIsAuthor(final boolean isAuthor) {
		this.isAuthor = isAuthor;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(final String searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * Always sends id, title, excerpt and public, with public written as "1" or "0". cover_path is
	 * sent only when non-empty. parentId is "root" when setGroup is true; otherwise it is the
	 * numeric parent, and only when that parent is positive. For example, parentId 5 with setGroup
	 * false sends parentId=5, while parentId 0 sends no parentId at all.
	 */
	public RequestParams getParams(boolean setGroup, int groupIndex) {
		RequestParams params = new RequestParams();
		params.put("id", this.id);
		params.put("title", this.title);
		params.put("excerpt", this.excerpt);
		if(!this.cover_path.equals(""))
			params.put("cover_path", this.cover_path);
		params.put("public", isPublic ? "1" : "0");
		if(setGroup)
			params.put("parentId", "root");
		else if(parentId > 0)
			params.put("parentId", this.parentId);
		return params;
	}
}
