// Stand-in for the ad service's AdManager: the real service is not rebuilt here, so its
// settings go nowhere.
package com.admob.android.ads;

public class AdManager {

	public static void setPublisherId(String id){
	}

	public static void disableIdDetection(){
	}
}
