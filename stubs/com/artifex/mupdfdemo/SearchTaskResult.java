// Stand-in for the MuPDF viewer's SearchTaskResult: the held result of the last text search, cleared by the viewers
// when a new document opens.
package com.artifex.mupdfdemo;

public class SearchTaskResult {
	private static SearchTaskResult	singleton;

	public static void set(SearchTaskResult result) {
		singleton = result;
	}
}
