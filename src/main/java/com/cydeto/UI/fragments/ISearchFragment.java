/*
 * Contract for a search page that runs keyword searches and names itself.
 */
package com.cydeto.UI.fragments;

import android.support.v7.widget.SearchView;

public interface ISearchFragment {

	void doSearch(String keyWord, String userID, String token, SearchView searchView);

	public String getDescription();
}
