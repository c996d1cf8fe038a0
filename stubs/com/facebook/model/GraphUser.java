/*
 * Stand-in for Facebook SDK 3's GraphUser (a sign-in service, not rebuilt here).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	/**
	 * The SDK's GraphUser also has getId and getUsername.
	 */
	String getName();
}
