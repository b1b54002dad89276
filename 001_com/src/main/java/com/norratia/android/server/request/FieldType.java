package com.norratia.android.server.request;

/**
 * The account field a validation request checks; PostRequest maps each to its path and body.
 */
public enum FieldType {
	/**
	 * ValidationTask passes the constant back to its listener with a rejection.
	 */
	USERNAME,
	EMAIL,
	PASSWORD
}
