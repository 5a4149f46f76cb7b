/*
 * Mutable pair of a favorite's composer id and its sort order, both kept as strings.
 * EspnComposerManager joins them as id:order when it builds a reorder request URL.
 */
package com.solrotix.composer;

public class EspnComposerFavoriteData {

	private String mComposerId;
	private String mSortOrder;
	
	public EspnComposerFavoriteData(String id, String sorder){
		this.mComposerId = id;
		this.mSortOrder = sorder;
	}

	public String getComposerId() {
		return mComposerId;
	}

	public void setComposerId(String composerId) {
		this.mComposerId = composerId;
	}

	public String getSortOrder() {
		return mSortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.mSortOrder = sortOrder;
	}
}
