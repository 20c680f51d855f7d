/*
 * Wraps a native map library for POI search, nearest-POI lookup and graph setup. The library loads
 * once in the static block. If loading fails, sLoadSuccess stays false, and each public method
 * returns null or does nothing instead of calling native code.
 */
package com.taobao.aliglmap.mapcore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SearchCore {
	private static boolean sLoadSuccess = false;
	static{
		 try
		{ 
			System.loadLibrary("glmapdata");
			sLoadSuccess = true;
		} catch (Exception | UnsatisfiedLinkError e){
			sLoadSuccess = false;
		}
	}
	public static ArrayList<POIInfo> getMapPOIKeys(String classifyCode){
		if (sLoadSuccess){
			return getPOIKeys(classifyCode);
		} else {
			return null;
		}
	}
	
	private native static ArrayList<POIInfo> getPOIKeys(String classifyCode);
	
	private native static ArrayList<POIInfo> search(String keyStr);
	
    public static ArrayList<POIInfo> mapSearch(String searchKey){
    	if (sLoadSuccess){
    		return search(searchKey);
    	} else {
    		return null;
    	}
    }

    private native static String graphPoint2NearestPOI(GraphPoint graphPt);
	
	public static String getPoint2NearestPOI(GraphPoint graphPt){
		if (sLoadSuccess){
			return graphPoint2NearestPOI(graphPt);
		} else {
			return null;
		}
	}

	private native static void destoryGraph();
	
    public static void destory(){
		if (sLoadSuccess){
			destoryGraph();
		}
    }

	private native static void initGraphWithBytes(byte[] graphJson);
	
	public static void initJsonGraph(String json) {
		if (sLoadSuccess){
			try {
				// The JSON reaches native code as GBK bytes; if GBK is unsupported, the stack
				// trace is printed and no graph is set up.
				initGraphWithBytes(json.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private native static void initGraph(ArrayList<String> shapes);

	public static void initShapeGraph(ArrayList<String> shapes) {
		if (sLoadSuccess){
			initGraph(shapes);
		}
	}
	
}
