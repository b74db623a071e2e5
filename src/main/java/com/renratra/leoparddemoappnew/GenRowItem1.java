/*
 * Holds a title and description for one list row, plus an image id that stays 0 unless set;
 * `toString` joins title and description with a newline.
 */
package com.renratra.leoparddemoappnew;

public class GenRowItem1 {

	private String sTitle;
	private String sDesc;
	private int iImageId;

	public GenRowItem1(String value, String desc) {
		sTitle = value;
		sDesc = desc;
	}

	public int getImageId() {
		return iImageId;
	}
	public void setImageId(int iImageId) {
		this.iImageId = iImageId;
	}
	

	public String getDesc() {
		return sDesc;
	}
	public void setDesc(String desc) {
		sDesc = desc;
	}

	public String getTitle() {
		return sTitle;
	}
	public void setTitle(String title) {
		sTitle = title;
	} 

	@Override 
	public String toString() {
		return sTitle + "\n" + sDesc; 
	}

}
