/*
 * Carries one knowledge entry's icon, title, description and html asset name. It is passed between
 * screens as a Parcelable and converts to and from a String map. WebViewActivity reads html to
 * find the page under cates_html/.
 */
package com.mm999.meiriyifa.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SubCategory implements Parcelable {
	public String icon, title, desc, html;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.icon);
		dest.writeString(this.title);
		dest.writeString(this.desc);
		dest.writeString(this.html);
	}
	
	public static final Parcelable.Creator<SubCategory> CREATOR = new Parcelable.Creator<SubCategory>() {  
        @Override
		public SubCategory createFromParcel(Parcel source) {
            SubCategory bean = new SubCategory(); 
            bean.icon = source.readString();
            bean.title = source.readString();
            bean.desc = source.readString();
            bean.html = source.readString();
            return bean;
        }  
  
        @Override
		public SubCategory[] newArray(int size) {  
            return new SubCategory[size];  
        }  
    };  

    public HashMap<String, String> convertToDict() {
    	HashMap<String, String> aDict = new HashMap<String, String>();
    	aDict.put("icon", this.icon);
    	aDict.put("title", this.title);
    	aDict.put("desc", this.desc);
    	aDict.put("html", this.html);
    	return aDict;
    }
	
	/**
	 * Inverse of convertToDict; absent keys leave their field null.
	 */
	public static SubCategory initWithMap(HashMap<String, String> dict) {
		SubCategory cate = new SubCategory();
		cate.icon = dict.get("icon");
		cate.title = dict.get("title");
		cate.desc = dict.get("desc");
		cate.html = dict.get("html");
		return cate;
	}
}
