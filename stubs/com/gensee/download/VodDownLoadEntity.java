/* Stand-in for the Gensee download SDK's download entry, which no registry serves: the vodId is its only name. */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {

	final String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
