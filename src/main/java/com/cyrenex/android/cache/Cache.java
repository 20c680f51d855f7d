/*
 * Routes reads and writes of byte-array records, addressed by a string key plus an integer
 * keyhash, across three file-backed ChocolateCache stores: traveler, inhabitant and permanent.
 * Every public operation first calls init(), which lazily opens all three files on the mounted SD
 * card or else in the app cache directory, each sized as a share of that volume. Reads try
 * permanent, then inhabitant, then traveler, and copy often-read inhabitant records into the
 * permanent store. Non-traveler writes update the permanent copy when one exists. close() resets
 * the state, so the next call reopens the files.
 */
package com.cyrenex.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.qx.wz.util.internal.Ulog;

import java.io.File;

/**
 * <p>
 * 三种缓存，居民、旅客、永久。
 * 一个位置请求来临时，将从永久缓存中读取，如果读取失败，再依次从居民、旅客缓存读取。
 * 一个写位置请求来临时，如果指定旅客缓存，则写入旅客缓存；否则，如果永久缓存中存在该位置，则更新永久缓存，否则更新居民缓存。
 * <p>
 * 居民缓存中的位置，如果产生的访问超过一个值，将马上被存储到永久缓存
 */
public class Cache {
	
	private static final String TAG = "Cache";
	
	/**
	 * Only this value selects the traveler store; write and remove send every other category, not
	 * just INHABITANTS_CACHE, down the inhabitant/permanent path.
	 */
	public static final int TRAVELERS_CACHE = 1; //旅客缓存
	public static final int INHABITANTS_CACHE = 2; //居民缓存
	
	/**
	 * init() counts as successful only when this and the traveler store are non-null, so the
	 * public methods use both without null checks.
	 */
	private static ChocolateCache sInhabitantCache;
	private static ChocolateCache sTravelerCache;
	
	/**
	 * Permanent store; it may still be null after a successful init(), so every use is
	 * null-checked.
	 */
	private static ChocolateCache sStorehouse;

    /**
     * Folder name under the chosen volume; null keeps DEFAULT_DIR. Only init() reads it, so set it
     * before the first cache call or after close().
     */
    private static String sCacheDir = null;

    public static void setCacheDir(String cacheDir){
        sCacheDir = cacheDir;
    }
    /**
     * Read and written under the class lock in init(), close() and setStatistics(); once true,
     * init() returns at once.
     */
    private static boolean sInited = false;
    
    
    /**
     * Multiplies the volume size before the division by SDCARD_PROPORTION; 0 skips the SD card
     * entirely.
     */
    private static float sSdcardFactor = 1.0f; // sdcard加权因子
    /**
     * 0 disables the app cache fallback, so init() fails whenever the SD card is not used.
     */
    private static float sAppCacheFactor = 1.0f; // app cache加权因子
    
    /**
     * Null unless supportMultiProcess() was called; without it there is no app cache fallback and
     * no per-process subfolder.
     */
    private static Context sContext;
    
    private static CacheStatistics sStatistics;
    /**
     * Internal forwarder attached to every opened store; created once and reused across
     * reopenings.
     */
    private static ChocolateCacheStatistics sChocolateStatistics;
    
    /**
     * Divisor of the card size: the three SD stores together get 1/204 of the card, e.g. an 8 GiB
     * card yields about 42 MB.
     */
    private static final int SDCARD_PROPORTION = 204; // sdcard缺省比例。
    /**
     * The three app-cache stores together get 1/512 of the volume holding the app cache directory.
     */
    private static final int APPCACHE_PROPORTION = 512; // appcache缺省比例。
    
    /**
     * read() copies an inhabitant record into the permanent store once its mHeated count reaches
     * this value.
     */
    private static final int UPGRADE_THRESHOLD = 20; // 升级存储阈值
    
    private static final int MIN_APPCACHE_CAPACITY = 5 * 1024 * 1024; // appcache最小容量
    /**
     * Floor for the computed total; e.g. a 2 GiB card gives about 10.5 MB, which is raised to 20
     * MiB and split into about 4 MiB traveler, 12 MiB inhabitant and 4 MiB permanent.
     */
    private static final int MIN_SDCARD_CAPACITY = 20 * 1024 * 1024; // sdcard最小容量
    
    private static final String DEFAULT_DIR = "chocolate"; // 缓存文件夹
    
    private static final String TRAVELER_FILE = "chocolate4traveler.cache"; // 旅客缓存文件
    private static final float TRAVELER_PROPORTION = 0.2f; // 旅客缓存占比
    
    private static final String INHABITANT_FILE = "chocolate4inhabitan.cache"; // 居民缓存文件
    private static final float INHABITANT_PROPORTION = 0.6f; // 居民缓存占比
    
    private static final String PERMANENT_FILE = "chocolate4permanent.cache"; // 永久缓存文件
    /**
     * The three proportions sum to 1.0, splitting the computed total among the stores.
     */
    private static final float PERMANENT_PROPORTION = 0.2f; // 永久缓存占比
	

    /**
     * 如果是多进程缓存，请一定在进程初始化前，调此方法传入context，缓存文件将按进程名分目录存放
     * @param context
     */
    public static void supportMultiProcess(Context context){
    	// The application context is kept so it outlives any Activity passed in; init() uses it
    	// for the process name and the app cache directory.
    	sContext = context.getApplicationContext();
    }
    
    /**
     * 设置SD卡缓存容量的加权因子，默认为1
     * @param factor 1.0f 
     */
    public static void setSdcardFactor(float factor){
		// Takes effect only at the next init(), since capacities are computed when the stores are
		// opened.
		sSdcardFactor = factor;
    }
	
    /**
	 * 设置应用缓存容量的加权因子，默认为1
	 * @param factor 1.0f 
	 */
	public static void setAppCacheFactor(float factor){
		sAppCacheFactor = factor;
	}

	/**
	 * 指定输出缓存统计信息类，必须实现CacheStatistics
	 * @param output 实现CacheStatistics接口的统计类。
	 */
	public static synchronized void setStatistics(CacheStatistics output){
		// Ignored once init() has succeeded; call it before the first cache operation, or after
		// close().
		if(!sInited){
			sStatistics = output;
		}
	}
	
    /**
     * 读取缓存
     * @param key 缓存的key
     * @param keyhash 缓存数据的唯一标识
     * @return 结果
     */
	public static ChocolateCache.CacheObject read(String key, int keyhash){
		// If the stores cannot be opened, every read returns null.
		if(!init()){
			return null;
		}
		
		// Checked after init(), so an empty key still opens the stores; it returns before the try,
		// so no hit or miss is reported.
		if(TextUtils.isEmpty(key)){
			return null;
		}
		
		ChocolateCache.CacheObject result = null;
		
		try{
			// The permanent store comes first because promoted records can also remain in the
			// inhabitant store, and write() keeps the permanent copy current.
			if(sStorehouse != null){
				result = sStorehouse.read(key, keyhash);
			}
			if(null != result){
				return result;
			}
						
			result = sInhabitantCache.read(key, keyhash);
			
			if(null != result){
				// Promotion copies data and description but leaves the inhabitant record in place;
				// later reads are answered from the permanent store.
				if(result.mHeated >= UPGRADE_THRESHOLD && sStorehouse != null){
					sStorehouse.write(key, keyhash, result.mData, result.mDescription);
				}
				return result;				
			}
			
			// The traveler store is asked last; its result, possibly null, is returned as is.
			result = sTravelerCache.read(key, keyhash);
			
			return result;
		}
		finally{
			// Runs on every exit from the try, exceptions included, reporting one hit or miss
			// depending on whether result was non-null at that moment.
			if(sStatistics != null){
				if(null != result){
					sStatistics.hitProportion(true);
				}
				else{
					sStatistics.hitProportion(false);
				}
					
			}
		}
	}
	
    /**
     * 读取缓存
     * @param key 缓存的key
     * @return 结果
     */
    public static ChocolateCache.CacheObject read(String key){
    	// keyhash 0 is the default used by every overload that omits it.
    	return read(key, 0);
    }
    
    /**
     * 根据缓存key，获取存在的keyhash
     * @param key 缓存key
     * @return keyhash数组，可能存在多个
     */
    public static int[] hasCategorys(String key){
    	// Returns null both when init() fails and when no store knows the key.
    	if(!init()){
			return null;
		}
    	
    	int[] travelerCatagorys = sTravelerCache.hasCategorys(key);
    	int[] inhabitantCatagorys = sInhabitantCache.hasCategorys(key);
    	int[] storehouseCategorys = null;
    	
    	if(sStorehouse != null){
    		storehouseCategorys = sStorehouse.hasCategorys(key);
    	}
    	
    	int length = 0;
    	
    	if(travelerCatagorys != null){
    		length += travelerCatagorys.length;
    	}
    	if(inhabitantCatagorys != null){
    		length += inhabitantCatagorys.length;
    	}
    	if(storehouseCategorys != null){
    		length += storehouseCategorys.length;
    	}
    	
    	if(length == 0){
    		return null;
    	}
    	
    	// Concatenates traveler, inhabitant, then permanent keyhashes without removing duplicates,
    	// so a promoted record's keyhash appears twice.
    	int[] result = new int[length];
    	int offset = 0;
    	
    	if(travelerCatagorys != null){
    		System.arraycopy(travelerCatagorys, 0, result, offset, travelerCatagorys.length);
    		offset += travelerCatagorys.length;
    	}
    	
    	if(inhabitantCatagorys != null){
    		System.arraycopy(inhabitantCatagorys, 0, result, offset, inhabitantCatagorys.length);
    		offset += inhabitantCatagorys.length;
    	}
    	
    	if(storehouseCategorys != null){
    		System.arraycopy(storehouseCategorys, 0, result, offset, storehouseCategorys.length);
    		offset += storehouseCategorys.length;
    	}
    	
    	return result;
    }

    
    /**
     * 删除指定缓存
     * @param key 缓存的key
     * @param keyhash 缓存数据的唯一标识
     * @param category 缓存域取值，主要有旅客和居民缓存
     * @return 结果
     */
	public static boolean remove(String key, int keyhash, int category){
		if(!init()){
			return false;
		}
		
		if(category == TRAVELERS_CACHE){
			return sTravelerCache.remove(key, keyhash);
		}
		else{
			// Starts true so that an absent permanent store does not make the removal fail.
			boolean ret = true;
			// Removes the key from both caches, since promotion leaves an inhabitant copy behind;
			// succeeds only if every removal does.
			if(sStorehouse != null){
				ret = sStorehouse.remove(key, keyhash);
			}
			
			// The inhabitant removal is evaluated first, so it runs even when the permanent
			// removal returned false.
			return sInhabitantCache.remove(key, keyhash) && ret;
		}
	}
	
	/**
     * 删除指定缓存
     * @param key 缓存的key
     * @param category 缓存域取值，主要有旅客和居民缓存
     * @return 结果
     */
    public static boolean remove(String key, int category){
    	return remove(key, 0, category);
    }
    
    
    /**
     * 存储缓存
     * @param key 缓存key
     * @param keyhash 缓存数据的唯一标识
     * @param data 缓存数据
     * @param description 缓存数据的描述，比data小
     * @param category 缓存域，主要有旅客和居民缓存
     * @return 结果
     */
    public static boolean write(String key, int keyhash, byte[] data, byte[] description, int category){
    	if(!init()){
			return false;
		}
    	
        // Traveler writes touch no other store, so the same key may also exist in the inhabitant
        // or permanent store.
        if(category == TRAVELERS_CACHE){
        	return sTravelerCache.write(key, keyhash, data, description);
		}
		else {
			boolean inStorehouse = false;
			// A record goes to the permanent store only if already there after promotion by
			// read(); new records always start in the inhabitant store.
			if(sStorehouse != null){
				inStorehouse = sStorehouse.hasCache(key, keyhash);
			}
			
			if(inStorehouse){
				return sStorehouse.write(key, keyhash, data, description);
			}else{
				return sInhabitantCache.write(key, keyhash, data, description);
			}
		}
    }
    
    
    
    /**
     * 存储缓存
     * @param key 缓存key
     * @param data 缓存数据
     * @param description 缓存数据的描述，比data小
     * @param category 缓存域，主要有旅客和居民缓存
     * @return 结果
     */
    public static boolean write(String key, byte[] data, byte[] description, int category){
    	return write(key, 0, data, description, category);
    }
    
    /**
     * 存储缓存
     * @param key 缓存key
     * @param data 缓存数据
     * @param category 缓存域，主要有旅客和居民缓存
     * @return 结果
     */
    public static boolean write(String key, byte[] data, int category){
    	// Stores no description (null) under keyhash 0.
    	return write(key, 0, data, null, category);
    }
    
    /**
     * 清除缓存所有数据
     * @return 结果
     */
    public static boolean clear(){
    	if(!init()){
			return false;
		}
    	
		boolean result = true;
		if(sStorehouse != null){
			result = result && sStorehouse.clear();
		}
		
		// && short-circuits: once one clear() returns false, the stores after it are not cleared
		// and false is returned.
		return result && sTravelerCache.clear() && sInhabitantCache.clear();
	}
    
    /**
     * 取得缓存空间
     * @return 缓存大小
     */
    public static long getCacheSize(){
    	// Returns 0 when the stores cannot be opened; otherwise it sums the sizes the stores
    	// report.
    	if(!init()){
			return 0;
		}
    	
    	long result = 0;
    	if(sStorehouse != null){
    		result += sStorehouse.getCacheSize();
    	}
    	
    	return result + sTravelerCache.getCacheSize() + sInhabitantCache.getCacheSize();
	}
    
    
    /**
	 * 在APP结束时，应调用此方法，保证缓存分配的内存全部释放
	 */
	public static synchronized void close(){
		// Cleared first, so the next cache call runs init() again and reopens the stores.
		sInited = false;
		if(sStorehouse != null){
			sStorehouse.close();
		}
		// A failed init() can leave either cache null.
		if(sTravelerCache != null){
			sTravelerCache.close();
		}
		if(sInhabitantCache != null){
			sInhabitantCache.close();
		}
	}
	
	/**
	 * 初始化三种缓存，SD卡可用时优先使用SD卡，否则使用应用缓存目录
	 */
	private static synchronized boolean init(){
		// Fast path after the first success; failures are not remembered, so each later call
		// retries opening.
		if(sInited){
			return true;
		}
		
		String dir = DEFAULT_DIR;
		
		if(sCacheDir != null){
			dir = sCacheDir;
		}
		
		long appCapacity = 0, sdCapacity = 0;
		String location = null;
		File cacheFile = null;
		
		File travel = null;
		File habit = null;
		File store = null;
		
		long travelerSize = 0;
		long inhabitantSize = 0;
		long storehouseSize = 0;
		
		if(sChocolateStatistics == null){
			sChocolateStatistics = new ChocolateCacheStatistics();
		}
		
		String state = Environment.getExternalStorageState(); 
		// The SD card is used only when mounted and its factor is non-zero; otherwise control
		// falls through to the app cache directory.
		if(state != null && state.equals(Environment.MEDIA_MOUNTED)){			
			if(sSdcardFactor != 0.0f){
				location = Environment.getExternalStorageDirectory().getAbsolutePath();
				StatFs statFs = new StatFs(location);

				// Widened to long before the multiply, so block size times block count cannot
				// overflow int. Each cache size is capped at ChocolateCache's 1 GiB file maximum
				// before it is narrowed to int.
				sdCapacity = ((long)statFs.getBlockSize()) * statFs.getBlockCount();
				// Example: a 32 GiB card (34359738368 bytes) with factor 1 gives 34359738368 /
				// 204, about 168 MB in total.
				sdCapacity = (long)(sdCapacity * sSdcardFactor / SDCARD_PROPORTION);
				
				if(sdCapacity < MIN_SDCARD_CAPACITY){
					sdCapacity = MIN_SDCARD_CAPACITY;
				}
				
				// Each share is taken separately from the total through float math and truncated,
				// so the three sizes may not sum exactly to it.
				travelerSize = (long)(sdCapacity * TRAVELER_PROPORTION);
				inhabitantSize = (long)(sdCapacity * INHABITANT_PROPORTION);
				storehouseSize = (long)(sdCapacity * PERMANENT_PROPORTION);
				Ulog.i(TAG, "sdcard dir; traveler size：" + travelerSize + " inhabitant size: " + inhabitantSize + " permanent size: " + storehouseSize);
				
				cacheFile = new File(location, dir);
				
				// With a context, files go into a subfolder named after the current process,
				// giving each process its own files; if no name is found, the shared folder is
				// used.
				if(sContext != null) {
					String subpath = getProcessName(sContext);
					if(subpath != null) {
						cacheFile = new File(cacheFile, subpath);
					}
				}
				
				travel = new File(cacheFile, TRAVELER_FILE);
				habit = new File(cacheFile, INHABITANT_FILE);
				store = new File(cacheFile, PERMANENT_FILE);
				
				sInhabitantCache = ChocolateCache.open(habit.getAbsolutePath(), (int)Math.min(inhabitantSize, ChocolateCache.FILESIZE_MAX));
				sTravelerCache = ChocolateCache.open(travel.getAbsolutePath(), (int)Math.min(travelerSize, ChocolateCache.FILESIZE_MAX));
				sStorehouse = ChocolateCache.open(store.getAbsolutePath(), (int)Math.min(storehouseSize, ChocolateCache.FILESIZE_MAX));
				
				if(sTravelerCache != null){
					// Only the traveler store gets set2FIFO(true); all three share one statistics
					// forwarder.
					sTravelerCache.set2FIFO(true);
					sTravelerCache.setStatistics(sChocolateStatistics);
				}
				
				if(sInhabitantCache != null){
					sInhabitantCache.setStatistics(sChocolateStatistics);
				}
				
				if(sStorehouse != null){
					sStorehouse.setStatistics(sChocolateStatistics);
				}
				
				// An absent permanent store is tolerated; only inhabitant and traveler are
				// required.
				if(sInhabitantCache != null && sTravelerCache != null){
					sInited = true;
				}
				
				// Returns here even on failure, so a mounted card whose stores fail to open never
				// falls back to the app cache directory.
				return sInited;
			}
		}
		
		// This fallback needs a context from supportMultiProcess(); without one init() fails
		// whenever the SD card is skipped.
		if(sContext != null && sAppCacheFactor != 0.0f && sContext.getCacheDir()!=null){			
			location = sContext.getCacheDir().getAbsolutePath();
			
			StatFs statFs = new StatFs(location);
			
			appCapacity = ((long)statFs.getBlockSize()) * statFs.getBlockCount();
			// Example: a 16 GiB volume (17179869184 bytes) / 512 gives 32 MiB in total: about 6.4
			// MiB traveler, 19.2 MiB inhabitant and 6.4 MiB permanent.
			appCapacity = (long)(appCapacity * sAppCacheFactor / APPCACHE_PROPORTION);
			
			if(appCapacity < MIN_APPCACHE_CAPACITY){
				appCapacity = MIN_APPCACHE_CAPACITY;
			}
			
			travelerSize = (long)(appCapacity * TRAVELER_PROPORTION);
			inhabitantSize = (long)(appCapacity * INHABITANT_PROPORTION);
			storehouseSize = (long)(appCapacity * PERMANENT_PROPORTION);
			Ulog.i(TAG, "app cache dir;traveler size：" + travelerSize + " inhabitant size: " + inhabitantSize + " permanent size: " + storehouseSize);
			
			cacheFile = new File(location, dir);
			
			if(sContext != null) {
				String subpath = getProcessName(sContext);
				if(subpath != null) {
					cacheFile = new File(cacheFile, subpath);
				}
			}
			
			travel = new File(cacheFile, TRAVELER_FILE);
			habit = new File(cacheFile, INHABITANT_FILE);
			store = new File(cacheFile, PERMANENT_FILE);

			sInhabitantCache = ChocolateCache.open(habit.getAbsolutePath(), (int)Math.min(inhabitantSize, ChocolateCache.FILESIZE_MAX));
			sTravelerCache = ChocolateCache.open(travel.getAbsolutePath(), (int)Math.min(travelerSize, ChocolateCache.FILESIZE_MAX));
			sStorehouse = ChocolateCache.open(store.getAbsolutePath(), (int)Math.min(storehouseSize, ChocolateCache.FILESIZE_MAX));
			
			if(sTravelerCache != null){
				sTravelerCache.set2FIFO(true);
				sTravelerCache.setStatistics(sChocolateStatistics);
			}
			
			if(sInhabitantCache != null){
				sInhabitantCache.setStatistics(sChocolateStatistics);
			}
			
			if(sStorehouse != null){
				sStorehouse.setStatistics(sChocolateStatistics);
			}
			
			if(sInhabitantCache != null && sTravelerCache != null){
				sInited = true;
			}
			
			return sInited;
		}
		
		// Reached when neither volume was usable; sInited is still false here.
		return sInited;
	}
	
	/**
	 * Finds this process by matching its pid among the running app processes; returns null when
	 * none matches.
	 */
	private static String getProcessName(Context context) {  
        int pid = android.os.Process.myPid();  
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {  
             if (appProcess.pid == pid) {  
                 return appProcess.processName;  
             }  
        }  
        return null;
    }
	
	

	
	/**
	 * Forwards each store's read and write timings to sStatistics as it is at call time;
	 * hitProportion does nothing here because read() reports hits itself.
	 */
	static class ChocolateCacheStatistics implements CacheStatistics{

		@Override
		public void hitProportion(boolean hit) {
		}

		@Override
		public void readPerformace(long time) {
			if(sStatistics != null){
				sStatistics.readPerformace(time);
			}
			
		}

		@Override
		public void writePerformace(long time, long size) {
			if(sStatistics != null){
				sStatistics.writePerformace(time, size);
			}
			
		}		
	}
	
}
