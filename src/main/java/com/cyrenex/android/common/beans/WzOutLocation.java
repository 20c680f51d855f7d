/*
 * Carries a processed Location together with a tech id, a SolutionFlag, a string extra map and an
 * optional original Location, and moves them through Parcels. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order: provider, core location
 * fields, tech, flag id, extra map, a 0/1 presence marker, then the original's fields. clone()
 * copies the map and the original so the copy can be changed on its own, and toLocation() flattens
 * the object back to a plain Location.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WzOutLocation extends WzLocation { 
	
	/**
	 * 分析后的状态
	 */
	public enum SolutionFlag{
		/**
		 * Ids run 0 to 10 and match the ordinals; parcels carry the id, converted back by
		 * valueOf(int).
		 */
		NONE(0, "NONE"),
		FIX(1, "FIX"),
		FLOAT(2, "FLOAT"),
		SBAS(3, "SBAS"),
		DGPS(4, "DGPS"),
		SINGLE(5, "SINGLE"),
		PPP(6, "PPP"),
		DR(7, "DR"),
		INTERNAL(8, "INTERNAL"),
		WALKINERTIAL(9, "WALKINERTIAL"),
		FORCEINERTIAL(10,"FORCEINERTIAL")
		;

		private final int mId;
		private final String mName;
		
		private SolutionFlag(final int id, final String name){
			this.mId = id;
			this.mName = name;
		}
		
		public final int getId(){
			return mId;
		}
		
		public final String getName(){
			return mName;
		}
		
		public static SolutionFlag valueOf(final int id){
			for(final SolutionFlag value : values()){
				if(value.mId == id)
					return value;
			}
			// An unknown flag id read from a parcel makes createFromParcel throw here.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Starts as the GNSS id (1) until setTech() is called.
	 */
	private int mTech = WzLocationTech.GNSS.getId();
	static public String FIX_QUALITY	= "fixQuality";
	static public String SATELLITES_IN_USE= "SATELLITES_IN_USE";
	static public String BEIDOU_IN_USE	= "BEIDOU_IN_USE";
	static public String CN0_GREAT_THAN_40= "CN0_GREAT_THAN_40";
	static public String HORIZONTAL_DILUTION = "HORIZONTAL_DILUTION";
	static public String DGPS_AGE		= "DGPS_AGE";
	static public String QUALITY_FLAG	= "QUALITY_FLAG";
	static public String ERROR_FLAG		= "ERROR_FLAG";
	static public String GNSS_CPU		= "GNSS_CPU";
	static public String INS_CPU		= "INS_CPU";
	static public String LIVE_COUNT	    = "LIVE_COUNT";
	static public String ACCURACY_RANGE	    = "ACCURACY_RANGE";
	
	/**
	 * 分析后的状态
	 */
	private SolutionFlag mSolutionFlag = SolutionFlag.NONE;
	
	/**
	 * May be null; clone() then leaves the copy's map null too.
	 */
	private Map<String, String> mExtraMap;
	
	private Location mOriginalLocation;
	
	public WzOutLocation(String provider) {
		super(provider);
	}
	
	public WzOutLocation(Location location) {
		this(location, null);
	}
	
	public WzOutLocation(Location location, Location originalLocation) {
		this(location, originalLocation, null);
	}
	
	/**
	 * Keeps the given map and original location by reference; no copies are made here.
	 */
	public WzOutLocation(Location location, Location originalLocation, Map<String, String> extraMap) {
		super(location);
		mOriginalLocation = originalLocation;
		mExtraMap = extraMap;
	}

	
	public void setTech(int tech) {
		this.mTech = tech;
	}
	
	public void setSolutionFlag(SolutionFlag solutionFlag) {
		mSolutionFlag = solutionFlag;
	}
	
	public void setOriginalLocation(Location originalLocation) {
		mOriginalLocation = originalLocation;
	}
	
	public void setExtraMap(Map<String, String> extraMap) {
		this.mExtraMap = extraMap;
	}
	

	public int getTech() {
		return mTech;
	}
	
	public SolutionFlag getSolutionFlag() {
		return mSolutionFlag;
	}
	
	public Location getOriginalLocation() {
		return mOriginalLocation;
	}
	
	public Map<String, String> getExtraMap() {
		return mExtraMap;
	}
	
	/**
	 * Writes time, optionally elapsed-realtime nanos, then latitude, longitude, altitude, speed,
	 * bearing, accuracy and extras; readLocation must consume them in that order.
	 */
	private void writeLocation(Parcel dest, Location location) {
		dest.writeLong(location.getTime());
		//如果该函数存在的话
		try {
			// getMethod throws when the method is absent, so the nanos field is written only on
			// runtimes that have it; readLocation makes the same check, keeping both sides aligned
			// on one runtime.
			Method method = location.getClass().getMethod("getElapsedRealtimeNanos");
			if (null != method) {
				dest.writeLong(location.getElapsedRealtimeNanos());
			}
		} catch (Exception e) {
			//do nothing
		}
		
		dest.writeDouble(location.getLatitude());
		dest.writeDouble(location.getLongitude());
		dest.writeDouble(location.getAltitude());
		// NaN stands for a field the location does not have.
		dest.writeFloat(location.hasSpeed() ? location.getSpeed() : Float.NaN);
		dest.writeFloat(location.hasBearing() ? location.getBearing() : Float.NaN);
		dest.writeFloat(location.hasAccuracy() ? location.getAccuracy() : Float.NaN);
		dest.writeBundle(location.getExtras());
	}
	
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(this.getProvider());
		writeLocation(dest, this);
		dest.writeInt(mTech);
		dest.writeInt(mSolutionFlag.getId());
		dest.writeMap(mExtraMap);
		
		// The 0/1 marker tells the reader whether original-location fields follow.
		if (null == mOriginalLocation) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			writeLocation(dest, mOriginalLocation);
		}
	}
	
	
	public static final Parcelable.Creator<WzOutLocation> CREATOR = new Parcelable.Creator<WzOutLocation>(){
		private void readLocation(Location location, Parcel src){
			location.setTime(src.readLong());
			//如果该函数存在的话
			try {
				Method method = location.getClass().getMethod("setElapsedRealtimeNanos", long.class);
				if (null != method) {
					location.setElapsedRealtimeNanos(src.readLong());
				}
			} catch (Exception e) {
				//do nothing
			}
			
			location.setLatitude(src.readDouble());
			location.setLongitude(src.readDouble());
			location.setAltitude(src.readDouble());
			float speed = src.readFloat(), bearing = src.readFloat(), accuracy = src.readFloat();
			if (!Float.isNaN(speed)) location.setSpeed(speed);
			if (!Float.isNaN(bearing)) location.setBearing(bearing);
			if (!Float.isNaN(accuracy)) location.setAccuracy(accuracy);
			location.setExtras(src.readBundle());
		}
		public WzOutLocation createFromParcel(Parcel src){
			String provider = src.readString();
			// Built with only the provider, then filled field by field in parcel order.
			WzOutLocation wzLocation = new WzOutLocation(provider);
			readLocation(wzLocation, src);
			wzLocation.setTech(src.readInt());
			wzLocation.setSolutionFlag(SolutionFlag.valueOf(src.readInt()));
			// readHashMap yields a HashMap, so the restored map is a HashMap whatever map type was
			// written.
			wzLocation.setExtraMap(src.readHashMap(this.getClass().getClassLoader()));
			int isOriginal = src.readInt();
			if (1 == isOriginal) {
				// The original's provider is not parcelled, so it always comes back as "gps".
				wzLocation.setOriginalLocation(new Location("gps"));
				readLocation(wzLocation.getOriginalLocation(), src);
			}
			return wzLocation;
		}

		public WzOutLocation[] newArray(int size){
			return new WzOutLocation[size];
		}
	};

	@Override
	public Object clone() {
        // Location's copy constructor copies the base fields; the map and original are then
        // replaced by new objects, so the clone shares neither with this one.
        final WzOutLocation l = new WzOutLocation(this);
        l.setTech(this.mTech);
        l.setSolutionFlag(this.mSolutionFlag);
        if (null != this.mExtraMap) {
        	l.setExtraMap(new HashMap<String, String>(this.mExtraMap));
		}
        if (null != this.mOriginalLocation) {
        	l.setOriginalLocation(new Location(this.mOriginalLocation));
		}
        return l;
    }

	/**
	 * Orders by fix time; any other object, null included, compares as -1, so this sorts first.
	 */
	public int compareTo(Object another) {
		if (another instanceof WzOutLocation) {
			WzOutLocation other = (WzOutLocation) another;			
			return Long.compare(this.getTime(), other.getTime());
		}
		return -1;
	}
	
    /** 
     * 转型为Location对象
     * 
     * @param provider 返回的provider里标记字段
     * @return 返回Location对象
     */
    public Location toLocation(final String provider){
    	// setAccuracy, setSpeed and setBearing are called unconditionally, so the result reports
    	// those fields as present even when this location lacks them.
    	Location loca = new Location(provider);
    	loca.setLatitude(this.getLatitude());
    	loca.setLongitude(this.getLongitude());
    	loca.setAltitude(this.getAltitude());
    	loca.setTime(this.getTime());
    	loca.setAccuracy(this.getAccuracy());
    	loca.setSpeed(this.getSpeed());
    	loca.setBearing(this.getBearing());
    	//如果该函数存在的话
    	try {
    		Method method = loca.getClass().getMethod("getElapsedRealtimeNanos");
    		if (null != method) {
    			loca.setElapsedRealtimeNanos(this.getElapsedRealtimeNanos());
    		}
    	} catch (Exception e) {
    		//do nothing
    	}
    	loca.setExtras(this.getExtras());
    	// A zero or negative time is replaced by the current wall-clock time.
    	if (loca.getTime() <= 0) {
    		loca.setTime(System.currentTimeMillis());
    	}
    	return loca;
    }
}
