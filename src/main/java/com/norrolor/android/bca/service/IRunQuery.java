/*
 * Declares setupQuery, which takes nothing, and finishedQuery, which receives a query string.
 */
package com.norrolor.android.bca.service;

public interface IRunQuery
{
	public void setupQuery();
	public void finishedQuery(String sQuery);
}
