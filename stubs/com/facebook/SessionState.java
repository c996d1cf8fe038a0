/*
 * Stand-in for Facebook SDK 3's SessionState (a sign-in service, not rebuilt here).
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING, CLOSED and token states.
	 */
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
