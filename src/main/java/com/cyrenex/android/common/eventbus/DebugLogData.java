/*
 * Collects debug messages delivered by the event bus into a bounded, filterable list of
 * timestamped lines for display. onEvent appends to newList. frush reapplies the two filters when
 * they change and moves pending lines into dataList, which getSize and getData read. Both lists
 * stay near MAX_SIZE by dropping the oldest lines, and frush marks the cut with a "..." entry.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * debug日志的数据
 *
 */
public class DebugLogData {

	private static final String TAG = "DebugLogData";

	/**
	 * MAX_SIZE caps both lists at 800 lines. REDUCE_SIZE is the 200 oldest pending lines dropped
	 * when newList reaches that cap.
	 */
	private static int MAX_SIZE = 800;
	private static int REDUCE_SIZE = 200;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss ", Locale.CHINA);

	private List<String> dataList;

	private List<String> newList;

	private String preMessage;

	private String filterString1;

	private String filterString2;

	private static DebugLogData defaultInstance;

	public static DebugLogData getDefault() {
		if (defaultInstance == null) {
			synchronized (DebugLogData.class) {
				if (defaultInstance == null) {
					defaultInstance = new DebugLogData();
				}
			}
		}
		return defaultInstance;
	}

	private DebugLogData() {
		dataList = new ArrayList<>();
		newList = new ArrayList<>();
	}

	public String getFilterString1() {
		return filterString1;
	}

	public String getFilterString2() {
		return filterString2;
	}

	public int getSize() {
		synchronized (this) {
			return dataList.size();
		}
	}

	public String getData(int position) {
		synchronized (this) {
			// Out-of-range positions give an empty string instead of an exception.
			if (position >= 0 && position < dataList.size()) {
				return dataList.get(position);
			} else {
				return "";
			}
		}
	}

	/**
	 * A line is kept if either filter is empty or the line contains either filter. So filters
	 * "gps" and "" keep every line, and "gps" and "net" keep lines containing either word.
	 */
	private List<String> filter(List<String> list, String filter1, String filter2) {
		List<String> res = new ArrayList<>();
		for (String log : list) {
			if (TextUtils.isEmpty(filter1) || log.contains(filter1)) {
				res.add(log);
				continue;
			}
			if (TextUtils.isEmpty(filter2) || log.contains(filter2)) {
				res.add(log);
				continue;
			}
		}
		return res;
	}

	/**
	 * Both filters must be non-null. The stored filters start as null, so the first call always
	 * refilters.
	 */
	public void frush(String filter1, String filter2) {
		synchronized (this) {
			filter1 = filter1.trim();
			filter2 = filter2.trim();
			if (!filter1.equals(filterString1) || !filter2.equals(filterString2)) {
				dataList = filter(dataList, filter1, filter2);
				newList = filter(newList, filter1, filter2);
				filterString1 = filter1;
				filterString2 = filter2;
			}

			if (newList.size() > 0) {
				if (newList.size() >= MAX_SIZE - REDUCE_SIZE) {
					dataList.clear();
					dataList.add("...");
				} else {
					// Example: 700 shown and 300 pending give offset 700 - (800 - 300) = 200. The
					// oldest 200 lines are dropped and "..." is added in front, giving 1 + 500 +
					// 300 lines.
					int offset = dataList.size() - (MAX_SIZE - newList.size());
					if (offset > 0) {
						List<String> kept = dataList.subList(offset, dataList.size());
						dataList = new ArrayList<>();
						dataList.add("...");
						dataList.addAll(kept);
					}
				}
				dataList.addAll(newList);
				newList.clear();
				// Resetting preMessage stops the next repeated message from being merged into a
				// line that has already moved to dataList.
				preMessage = null;
			}
		}
	}

	@Subscribe
	public void onEvent(MessageEvent messageEvent) {
		if (messageEvent.getType() != MessageEvent.TYPE_DEBUG) {
			return;
		}

		String message = messageEvent.getMessage();
		if (TextUtils.isEmpty(message)) {
			return;
		}
		
		// Applies the same rule as filter: a message is dropped only when both filters are set and
		// it contains neither.
		if (!TextUtils.isEmpty(filterString1) && !message.contains(filterString1)
				&& !TextUtils.isEmpty(filterString2) && !message.contains(filterString2)) {
			return;
		}


		// defaultInstance is the singleton, so this is the same monitor frush and the getters lock
		// on this.
		synchronized (defaultInstance) {
			StringBuilder sb = new StringBuilder();
			sb.append(sdf.format(new Date(messageEvent.getTime())));

			// A repeated message is merged into the previous entry
			if (preMessage != null && preMessage.equals(message)) {
				// The new timestamp is put in front of the previous entry, so each repeat adds one
				// more time stamp to the same line.
				sb.append(" ").append(newList.get(newList.size() - 1));
				newList.remove(newList.size() - 1);
				newList.add(sb.toString());
			} else {
				sb.append(": " + message);
				newList.add(sb.toString());
				preMessage = message;
			}

			if (newList.size() >= MAX_SIZE) {
				// Drops the 200 oldest pending lines, leaving 600.
				newList = new ArrayList<>(newList.subList(REDUCE_SIZE, newList.size()));
			}
		}
	}
}
