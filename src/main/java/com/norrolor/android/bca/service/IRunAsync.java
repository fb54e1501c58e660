/*
 * Declares runAsync, which returns a boolean, and done, which takes an already-running flag.
 */
package com.norrolor.android.bca.service;

public interface IRunAsync
{
	public void done(boolean bAlreadyRunning);
	public boolean runAsync();
}
