/*
 * Keeps recent search queries as suggestions under a fixed authority; the constructor registers
 * that authority and mode with the framework base class.
 */
package com.elrora.mmm.business;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.elrora.mmm.business.SearchSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
