/*
 * Status and local path of one VOD, both empty strings until set.
 */
package com.solvito.tiku.json;

public class LiveVod {

	public String status = "";
	public String localPath = "";
}
