/*
 * Checked exception carrying the user-facing error message from the SMS client helpers.
 */
package com.java.sms.client;

public class CustomException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public CustomException(String message){
		super(message);
	}
	
}
