/* Stand-in for the Gensee download SDK's status codes, which no registry serves. */
package com.gensee.download;

public enum VodDownLoadStatus {
	START, BEGIN, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
