/*
 * Carries a mobile auth token and a numeric user ID, which UpdateToPremiumTask reads for its
 * request headers.
 */
package com.evsavel.languagedriver.util;

public class UserAuthPair {

	private String mobileAuthToken;
	private int userID;
	private boolean errorFlag;
	
	public UserAuthPair()
	{
		// A new pair counts as failed until a caller sets the flag to false.
		errorFlag = true;
	}
	
	public String getMobileAuthToken() {
		return mobileAuthToken;
	}
	
	public void setMobileAuthToken(String mobileAuthToken) {
		this.mobileAuthToken = mobileAuthToken;
	}
	public int getUserID() {
		return userID;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
	public boolean hasErrorFlag() {
		return errorFlag;
	}
	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}
	
	
}
