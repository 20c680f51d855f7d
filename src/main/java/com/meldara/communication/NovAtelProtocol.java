/*
 * Decodes binary NovAtel logs from the receiver's byte stream and drives the receiver with ASCII
 * commands. analyze() scans the shared buffer for framed logs, checks length, time and CRC, and
 * parks each log body in pendingMessages. process() later decodes every parked body into the
 * receiver cache and the message object, raises events, and empties every slot. The query methods
 * (getProtocolType, queryComConfig, queryVersion) send a log request and parse the text reply with
 * regular expressions. The setter methods write command lines and usually end with saveconfig so
 * the change persists in the receiver.
 */
package com.meldara.communication;

import android.os.Handler;

import com.meldara.communication.object.EnumSatelliteType;
import com.meldara.communication.object.Satellite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NovAtelProtocol extends GpsProtocol implements DeviceEventListener {

	private static final CorrectionFormat[] supportedTypes = { CorrectionFormat.RTCA,
			CorrectionFormat.RTCM23, CorrectionFormat.RTCM30, CorrectionFormat.CMR,
			CorrectionFormat.NovAtel};
	private static final CorrectionFormat[] supportedTypesExtended = { CorrectionFormat.RTCA,
		CorrectionFormat.RTCM23, CorrectionFormat.RTCM30, CorrectionFormat.RTCM32, CorrectionFormat.CMR,
		CorrectionFormat.NovAtel, CorrectionFormat.NovAtelx };
	
	/**
	 * Parallel to maxMessageLengths and pendingMessages: position k of each array refers to the
	 * same log id. process() reads pendingMessages by fixed position (0 for 37, 1 for 42 … 6 for
	 * 174), so reordering this list needs the same change in all three arrays and in process().
	 */
	private short[] messageIds = { 37, 42, 48, 83, 175, 140, 174 };
	/**
	 * Upper limit for the body length of the log at the same position in messageIds; a header
	 * announcing a longer body is treated as a false sync and skipped.
	 */
	private short[] maxMessageLengths = { 150, 100, 1500, 5500, 60, 1500, 200 };
	/**
	 * One slot per log id holding only the most recent body (no header, no CRC); a second log of
	 * the same id before process() runs overwrites the first.
	 */
	private byte[][] pendingMessages = { null, null, null, null, null, null, null };
	
	public NovAtelProtocol(Communication conn, Handler handler) {
		super(new NovAtelReceiver(), conn, handler);
	}


	/**
	 * Returns null when the message object isn't a NovAtelReceiver; every caller here dereferences
	 * the result directly, so they rely on the NovAtelReceiver given to the base constructor still
	 * being in place.
	 */
	private NovAtelReceiver getReceiver() { 
		return (NovAtelReceiver)((getMessage() instanceof NovAtelReceiver) ? (StatusCache)getMessage() : null);
	}
	
	/**
	 * Frame scanner over the shared byte buffer. It needs at least 10 bytes from the scan position
	 * to keep looking, and it leaves an incomplete log in the buffer for a later call. Consumed
	 * logs are cut out of the buffer in place, and whatever remains is handed to the base class's
	 * analyze at the end.
	 */
	@Override
	public void analyze(ValueHolder<ArrayList<Byte>> buffer) {
		int i = 0;
		int startIndex = 0;
		int state = 0;
		int headerLength = 0;
		
		// The scan stops once fewer than 10 bytes remain after i, so a sync pattern in the last
		// few bytes waits for more data.
		while( i < buffer.value.size() && buffer.value.size() - i >= 10 )
		{
			// state 0: find start (0xaa)
			// state 1: scan for '0x44'
			// state 2: scan for '0x12'
			// state 3: scan for '0x1c', then read header, body and crc
			switch( state )
			{
				case 0:
					// check for 0xaa
					if( (buffer.value.get(i) & 0xFF) == 0xaa )
					{
						state = 1;
						startIndex = i;
					}
					break;
	
				case 1:
					// check for 0x44
					if( buffer.value.get(i) == 0x44 )
						state = 2;
					else
						state = 0;
					break;
	
				case 2:
					// check for 0x12
					if( buffer.value.get(i) == 0x12 )
						state = 3;
					else
						state = 0;
					break;
	
				case 3:
					// Reset before the checks so every outcome of this byte, accepted or not,
					// restarts the search at state 0.
					state = 0;
					// check for 0x1c
					if( buffer.value.get(i) == 0x1c )
					{
						// The full 28-byte header must be present before anything is read from it;
						// otherwise the base class gets the buffer and this call returns without
						// consuming the partial log.
						if (buffer.value.size() - startIndex < 28) {
							super.analyze(buffer);
							return;
						}
						
						// The header length byte sits at offset 3, the same byte just compared
						// with 0x1c, so headerLength is always 28 whenever this line is reached.
						headerLength = (buffer.value.get(startIndex + 3) & 0xFF);
						byte[] header = new byte[28];
						ByteUtil.copyToBytes(buffer.value, startIndex, header, 0, 28);
						// Log id at header offset 4 and body length at offset 8, both little
						// fields read as unsigned 16-bit values.
						short messageId = (short)ByteUtil.readUnsignedShort(header, 4);
						int bodyLength = ByteUtil.readUnsignedShort(header, 8);
						
						int messageIndex = ByteUtil.toShortList(messageIds).indexOf(messageId);
						// An id not in messageIds drops the 28 header bytes; continue skips the
						// i++ so scanning resumes at the same index of the shortened buffer.
						if (messageIndex == -1) {
							ByteUtil.removeRange(buffer.value, startIndex, 28);
							continue;
						}
						// A body longer than the limit for its id marks a false sync: 10 bytes are
						// dropped from startIndex and scanning goes on.
						if (bodyLength > maxMessageLengths[messageIndex]) {
							ByteUtil.removeRange(buffer.value, startIndex, 10);
							break;
						}
						// A complete log is header + body + 4 CRC bytes; for a 72-byte body that
						// is 28 + 72 + 4 = 104 bytes from startIndex. Until that many are
						// buffered, the base class gets the buffer and this call returns.
						if (buffer.value.size() - startIndex < headerLength + bodyLength + 4) {
							int oldSize = buffer.value.size();
							super.analyze(buffer);
							if (buffer.value.size() == oldSize && messageIndex == -1) {
								ByteUtil.removeRange(buffer.value, startIndex, 28);
								continue;
							}
							return;
						}
						
						// GPS week at offset 14 and time of week in milliseconds at offset 16.
						int week = ByteUtil.readUnsignedShort(header, 14);
						double secondsOfWeek = ByteUtil.readUnsignedInt(header, 16) / 1000;
						// A time of week beyond 604800 s (7 × 86400) cannot be valid, so the
						// header is discarded as a false sync.
						if (secondsOfWeek > 24 * 60 * 60 * 7) {
							ByteUtil.removeRange(buffer.value, startIndex, 28);
							continue;
						}
						
						// The copied block covers header, body and trailing CRC; computeCrc runs
						// over the first headerLength + bodyLength bytes and is compared with the
						// 32-bit value stored right after them.
						byte[] message = new byte[headerLength + bodyLength + 4];
						ByteUtil.copyToBytes(buffer.value, startIndex, message, 0, headerLength + bodyLength + 4);
						long crcBlock = computeCrc(message, headerLength + bodyLength);
						long messageCrc = ByteUtil.readUnsignedInt(message, headerLength + bodyLength);
						if (crcBlock != messageCrc) {
							ByteUtil.removeRange(buffer.value, startIndex, headerLength + bodyLength);
							break;
						}
						
						// convert the GPS week time to a calendar date
						TimeConverter.GpsTime time = new TimeConverter.GpsTime();
						time.secondsOfWeek = (int)secondsOfWeek;
						time.fraction = secondsOfWeek - time.secondsOfWeek;
						time.week = week;
	
						TimeConverter.CalendarDate date = TimeConverter.gpsToCalendar(time.copy());
						// The receiver time from every accepted log becomes the point's UTC date,
						// and the same value is published through CommManager.zdaTime.
						getReceiver().getGpsPoint().value.Utc = new Date(
							(int)(date.year - 1900),
							(int)(date.month - 1),
							(int)date.day,
							(int)date.hour,
							(int)date.minute,
							(int)date.second);
						CommManager.zdaTime = getReceiver().getGpsPoint().value.Utc;
						sendEvent(31110);
						
						// store off the message for processing
						pendingMessages[messageIndex] = new byte[bodyLength];
						ByteUtil.copyToBytes(buffer.value, startIndex + headerLength, pendingMessages[messageIndex], 0, bodyLength);
						ByteUtil.removeRange(buffer.value, startIndex, headerLength + bodyLength);
						// The decrement cancels the i++ below, so the scan continues at the same
						// position in the now shorter buffer.
						i--;
					}
					break;

				default:
					break;
			}
			i++;
		}
		
		// Runs after the scan ends for lack of data, giving the base class whatever bytes the
		// binary scan left behind.
		super.analyze(buffer);
	}
	
	/**
	 * Decodes the bodies collected by analyze() in a fixed order: 37, 42, 48, 83, 175, 140, 174.
	 * Order matters because 83 and 140 both rebuild trackPoints and update noise values on
	 * satellites added by 48, and 140 runs last, so its track list is the one that remains. All
	 * slots are emptied at the end, so each body is decoded at most once.
	 */
	@Override
	public void process() {
		// The base class processes its own data first; the NovAtel logs are decoded afterwards.
		super.process();
		
		
		// message 37
		byte[] data = pendingMessages[0];
		if (data != null) {
			
		}
		
		// message 42: position solution
		data = pendingMessages[1];
		if (data != null) {
			PositionData bestPos = getReceiver().bestPos.value;
			// Solution status and position type are 4-byte codes at offsets 0 and 4, mapped
			// through fromCode.
			bestPos.solutionStatus = ProtocolMode.fromCode(ByteUtil.readInt(data, 0));
			bestPos.positionType = RunMode.fromCode(ByteUtil.readInt(data, 4));
			// A switch on an enum throws NullPointerException for null, so an unknown position
			// type is forced to NONE here. NONE then reaches the default case below and gives
			// Quality 0, as does an INSUFFICIENT_OBS status.
			if (bestPos.solutionStatus == ProtocolMode.INSUFFICIENT_OBS || bestPos.positionType == null)
				bestPos.positionType = RunMode.NONE;
			// Latitude and longitude arrive in degrees and are stored in radians; for example 45°
			// becomes 45 × π / 180 ≈ 0.7854.
			bestPos.latitude = ByteUtil.readDouble(data, 8) * Math.PI / 180;
			bestPos.longitude = ByteUtil.readDouble(data, 16) * Math.PI / 180;
			bestPos.height = ByteUtil.readDouble(data, 24);
			bestPos.undulation = ByteUtil.readFloat(data, 32);
			bestPos.latitudeRms = ByteUtil.readFloat(data, 40);
			bestPos.longitudeRms = ByteUtil.readFloat(data, 44);
			bestPos.heightRms = ByteUtil.readFloat(data, 48);
			// The four station id bytes at offset 52 are trimmed and then left-padded with zeros
			// to four characters, so "12" becomes "0012"; an all-blank id stays empty.
			String id = "";
			for (int i = 0; i < 4; i++)
				id += (char)data[52 + i];
			id = id.trim();
			if (id.length() > 0) {
				while (id.length() < 4)
					id = "0" + id;
			}
			bestPos.stationId = id;
			bestPos.differentialAge = (int)ByteUtil.readFloat(data, 56);
			bestPos.solutionAge = (int)ByteUtil.readFloat(data, 60);
			bestPos.trackedSats = data[64];
			bestPos.solutionSats = data[65];
			bestPos.solutionL1Sats = data[66];
			bestPos.solutionMultiSats = data[67];
			// Bit 0 of byte 69 decides IsVerified, which the NARROW_INT case below consults when
			// verbose is set.
			getMessage().getGpsPoint().value.IsVerified = (data[69] & 1) == 1;
			bestPos.signalMask = data[71];
			sendEvent(31116);
			
			getMessage().getGpsPoint().value.B = getReceiver().bestPos.value.latitude;
			getMessage().getGpsPoint().value.L = getReceiver().bestPos.value.longitude;
			// The height stored on the point adds the undulation to the height from offset 24.
			getMessage().getGpsPoint().value.H = getReceiver().bestPos.value.height
					+ getReceiver().bestPos.value.undulation;
			getMessage().getGpsPoint().value.XRms = getReceiver().bestPos.value.latitudeRms;
			getMessage().getGpsPoint().value.YRms = getReceiver().bestPos.value.longitudeRms;
			getMessage().getGpsPoint().value.HRms = getReceiver().bestPos.value.heightRms;
			getMessage().getGpsPoint().value.Undulation = getReceiver().bestPos.value.undulation;
			getMessage().getGpsPoint().value.UsedSats = getReceiver().bestPos.value.trackedSats;
			getMessage().getGpsPoint().value.SolutionUsedSats = getReceiver().bestPos.value.solutionSats;
			getMessage().getGpsPoint().value.SolnL1SVs = getReceiver().bestPos.value.solutionL1Sats;
			getMessage().getGpsPoint().value.DiffAge = getReceiver().bestPos.value.differentialAge;
			getMessage().getGpsPoint().value.DiffStationID = getReceiver().bestPos.value.stationId;
			// GLONASS use is taken from bits 4 and 5 (mask 0x30) of the signal mask byte at offset
			// 71.
			getMessage().getGpsPoint().value.UseGlonass = (getReceiver().bestPos.value.signalMask & 0x30) != 0;
			// Maps the position type to the point's Quality code; each case also clears fields
			// that don't apply to that solution kind.
			switch (getReceiver().bestPos.value.positionType) {
				case SINGLE:
					getMessage().getGpsPoint().value.Quality = 1;
					getMessage().getGpsPoint().value.SolnL1SVs = 0;
					break;
				case PSRDIFF:
					getMessage().getGpsPoint().value.Quality = 2;
					break;
				// For fixed position and fixed height, the L1 count, differential age and all
				// three RMS values are zeroed.
				case FIXEDPOS:
					getMessage().getGpsPoint().value.Quality = 7;
					getMessage().getGpsPoint().value.SolnL1SVs = 0;
					getMessage().getGpsPoint().value.DiffAge = 0;
					getMessage().getGpsPoint().value.XRms = 0;
					getMessage().getGpsPoint().value.YRms = 0;
					getMessage().getGpsPoint().value.HRms = 0;
					break;
				case FIXEDHEIGHT:
					getMessage().getGpsPoint().value.Quality = 7;
					getMessage().getGpsPoint().value.SolnL1SVs = 0;
					getMessage().getGpsPoint().value.DiffAge = 0;
					getMessage().getGpsPoint().value.XRms = 0;
					getMessage().getGpsPoint().value.YRms = 0;
					getMessage().getGpsPoint().value.HRms = 0;
					break;
				case L1_FLOAT:
				case NARROW_FLOAT:
				case IONOFREE_FLOAT:
				case L1_INT:
				case WIDE_INT:
					getMessage().getGpsPoint().value.Quality = 5;
					break;
				case NARROW_INT:
					// With verbose set, a narrow integer solution only gets Quality 4 when
					// IsVerified is true and falls back to 5 otherwise; without verbose it is
					// always 4.
					if (getMessage().verbose)
					{
						if (getMessage().getGpsPoint().value.IsVerified)
							getMessage().getGpsPoint().value.Quality = 4;
						else
							getMessage().getGpsPoint().value.Quality = 5;
					}
					else
						getMessage().getGpsPoint().value.Quality = 4;
					break;
				case WAAS:
				case OMNISTAR:
				case CDGPS:
					getMessage().getGpsPoint().value.Quality = 9;
					break;
				case INS:
				case INS_PSRSP:
				case INS_PSRDIFF:
				case PROPAGATED:
					getMessage().getGpsPoint().value.Quality = -1;
					break;
				default:
					getMessage().getGpsPoint().value.Quality = 0;
					break;
			}
			sendEvent(31106);
			sendEvent(31120);
		}
		
		// message 48: satellite visibility
		data = pendingMessages[2];
		// The label lets the check below leave just this block with break while the logs decoded
		// after it are still handled.
		satelliteVisibility:
		if (data != null) {
			int header = 0;
			int numSatellites = ByteUtil.readInt(data, header);
			int stationId = ByteUtil.readInt(data, header + 4);
			// Only this message is skipped; the later ones are still processed and cleared.
			if (numSatellites != 1 || stationId != 1)
				break satelliteVisibility;
			// Records start at byte 12: two 4-byte fields checked above plus 4 more bytes that are
			// skipped.
			header += 4 + 4;
			
			header += 4;
			
			// Both the per-system lists and the satellite map are emptied first, so they reflect
			// only the current log.
			getReceiver().satelliteLists.value.clearAll();
			getMessage().getSatellites().value.clear();
			
			Sample sample = new Sample();
			
			// Each record is 40 bytes: an unsigned 16-bit PRN at +0 and doubles at +8, +16, +24
			// and +32. Elevation and azimuth are truncated to int. For a 92-byte body, records are
			// read at 12 and 52, then 92 + 2 > 92 ends the loop.
			while (header + 8 * 5 <= data.length)
			{
				sample.index = ByteUtil.readUnsignedShort(data, header);
				sample.easting = ByteUtil.readDouble(data, header + 8);		// elevation
				sample.northing = ByteUtil.readDouble(data, header + 16);	// azimuth
				sample.height = ByteUtil.readDouble(data, header + 24);
				sample.time = ByteUtil.readDouble(data, header + 32);
				Satellite status = new Satellite();
				status.Prn = sample.index;
				status.Elevation = (int)sample.easting;
				status.Azimuth = (int)sample.northing;
				// The PRN range chooses the system and list: 1–32 GPS, 120–138 SBAS, 38–61
				// GLONASS, 161–197 BDS. A PRN outside all ranges is still put into the satellite
				// map, but with no type set.
				if (sample.index >= 1 && sample.index <= 32) {
					sample.mode = SatelliteSystem.GPS;
					status.Type = EnumSatelliteType.GPS;
					getReceiver().satelliteLists.value.firstSamples.add(sample.copy());
				} else if (sample.index >= 120 && sample.index <= 138) {
					sample.mode = SatelliteSystem.SBAS;
					status.Type = EnumSatelliteType.SBAS;
					getReceiver().satelliteLists.value.secondSamples.add(sample.copy());
				} else if (sample.index >= 38 && sample.index <= 61) {
					sample.mode = SatelliteSystem.GLONASS;
					status.Type = EnumSatelliteType.GLONASS;
					getReceiver().satelliteLists.value.thirdSamples.add(sample.copy());
				} else if (sample.index >= 161 && sample.index <= 197) {
					sample.mode = SatelliteSystem.BD2;
					status.Type = EnumSatelliteType.BDS;
					getReceiver().satelliteLists.value.fourthSamples.add(sample.copy());
				}
				
				// The map is keyed by PRN, so a later record with the same PRN replaces the
				// earlier one.
				getMessage().getSatellites().value.put(status.Prn, status);
				
				header += 8 * 5;
				
				// When the next record repeats the PRN just read, it is skipped by advancing a
				// second 40 bytes.
				if (header + 2 > data.length)
					break;
				// skip a repeated record of the same satellite
				if (ByteUtil.readUnsignedShort(data, header) == sample.index) {
					header += 8 * 5;
				}
			}
			
			sendEvent(31109);
			sendEvent(31117);
		}
		
		// message 83: tracking status
		data = pendingMessages[3];
		if (data != null) {
			getReceiver().trackPoints.value.clear();
			
			// The first 16 bytes come before the records; each record after them is 40 bytes.
			int header = 4 * 4;				// skip over bits
			
			TrackPoint point = new TrackPoint();
			boolean containsGlonass = false;
			boolean containsGps = false;
			boolean nextContainsGlonass = false;
			boolean nextContainsGps = false;
			while (header <= data.length && header + 2 < data.length)
			{
				point.index = ByteUtil.readUnsignedShort(data, header);
				
				// move to next point if the index is invalid
				while (point.index == 0) {
					header += 4 * 10;
					if (header + 2 >= data.length)
						break;
					point.index = ByteUtil.readUnsignedShort(data, header);
				}
				// Only full 40-byte records are read: the float at +20 goes into time and the
				// 4-byte value at +32 into mode.
				if (header + 4 * 10 > data.length)
					break;
				
				point.time = ByteUtil.readFloat(data, header + 5 * 4);
				point.mode = ExclusionReason.fromValue((int)ByteUtil.readUnsignedInt(data, header + 8 * 4));
				
				// numbers in the GPS range that follow GLONASS are taken as BeiDou
				if (point.index >= 1 && point.index <= 32) {
					point.system = SatelliteSystem.GPS;
					containsGps = true;
					// containsGlonass is only set once GPS has been seen. For the PRN sequence 5,
					// 45, 12, the first is GPS, the second sets the flag, and the third becomes
					// BD2 with index 172.
					if (containsGlonass) {
						point.system = SatelliteSystem.BD2;
						point.index += 160;
					}
				} else if (point.index >= 38 && point.index <= 61) {
					point.system = SatelliteSystem.GLONASS;
					if (containsGps)
						containsGlonass = true;
				} else if (point.index >= 120 && point.index <= 138) {
					point.system = SatelliteSystem.SBAS;
				} else if (point.index >= 160 && point.index <= 200) {
					point.system = SatelliteSystem.BD2;
				}
				// GLONASS PRNs are renumbered from 38–61 to 65–88, so 45 becomes 72.
				point.index = adjustGlonassPrn(point.index);
				
				header += 4 * 10;
				
				if (header + 2 >= data.length)
					break;
				
				// read in the second record of the same satellite
				int index = adjustGlonassPrn(ByteUtil.readUnsignedShort(data, header));
				// The next record's PRN gets the same renumbering, and its own flag pair applies
				// the BeiDou +160 shift. This lets it be compared with the already adjusted
				// point.index.
				if (index >= 1 && index <= 32) {
					nextContainsGps = true;
					if (nextContainsGlonass)
						index += 160;
				} else if (index >= 65 && index <= 88 && nextContainsGps) {
					nextContainsGlonass = true;
				}
				
				// When the next record belongs to the same satellite, its float at +20 becomes
				// latitude (later written as NoiseL2) and the record is consumed. Otherwise it is
				// left to be read as the next point.
				if (index == point.index && header + 4 * 10 <= data.length) {
					point.latitude = ByteUtil.readFloat(data, header + 5 * 4);
					point.velocity = ExclusionReason.fromValue((int)ByteUtil.readUnsignedInt(data, header + 8 * 4));
					header += 4 * 10;
				}
				// point is reused for every record, so a clone is stored each time.
				getReceiver().trackPoints.value.add((TrackPoint)point.clone());
			}
			
			for (TrackPoint p : getReceiver().trackPoints.value) {
				if (getMessage().getSatellites().value.containsKey(p.index)) {
					getMessage().getSatellites().value.get(p.index).NoiseL2 = (int)p.latitude;
				}
			}
			
			// The loop iterates over a copy so entries can be removed from the live map.
			// Satellites with neither L1 nor L2 noise set are dropped.
			for (Map.Entry<Integer, Satellite> p : new ConcurrentHashMap<Integer, Satellite>(getMessage().getSatellites().value).entrySet()) {
				if (p.getValue().NoiseL1 == 0 && p.getValue().NoiseL2 == 0) {
					getMessage().getSatellites().value.remove(p.getKey());
				}
			}
			
			sendEvent(31109);
			sendEvent(31118);
		}
		
		// message 175
		data = pendingMessages[4];
		if (data != null) {
			// 0: 4 - flags, bit 0 (LSB)
			getMessage().getEphemeris().value.flagA = ((int)ByteUtil.readUnsignedInt(data, 0) & 1) != 0;
			// Bit 0 of the first 4-byte word sets flagA; flagB is always cleared for this log.
			getMessage().getEphemeris().value.flagB = false;
			
			getMessage().getEphemeris().value.ecefPosition.x = ByteUtil.readDouble(data, 4);
			getMessage().getEphemeris().value.ecefPosition.y = ByteUtil.readDouble(data, 12);
			getMessage().getEphemeris().value.ecefPosition.z = ByteUtil.readDouble(data, 20);
			
			//	32: 4 - correction format
			switch ((int)ByteUtil.readUnsignedInt(data, 32)) {
			// Format codes 1–5 map to a correction format; any other code is treated as RTCA.
			case 1:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.RTCM23;
				break;
			case 2:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.RTCA;
				break;
			case 3:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.CMR;
				break;
			case 4:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.RTCM30;
				break;
			case 5:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.NovAtelx;
				break;
			default:
				getMessage().getEphemeris().value.protocolType = CorrectionFormat.RTCA;
				break;
			}
	
			//	36: 5 - character code
			for(int i = 0; i < 5; i++)
			{
				// Five characters are read from offset 36; positions past the end of a short body
				// become character 0.
				getMessage().getEphemeris().value.code[i] = (char)(36 + i < data.length ? data[36 + i] : 0);
			}
			
			sendEvent(31124);
		}
		
		// message 140: signal noise
		data = pendingMessages[5];
		if (data != null) {
			// The track list built by log 83 is replaced here, since this block runs later in
			// process().
			getReceiver().trackPoints.value.clear();
			
			int header = 4 * 1;				// skip over bits
			
			TrackPoint point = new TrackPoint();
			while (header <= data.length && header + 17 < data.length)
			{
				int trackingStatus = (int)ByteUtil.readUnsignedInt(data, header + 0 * 4);
				// Each 24-byte record starts with a status word: bits 16–18 give the satellite
				// system and bits 21–25 the tracking state.
				int satelliteSystem = (trackingStatus >> 16) & 7;
				int trackingState = (trackingStatus >> 21) & 31;
				
				// get the satellite PRN
				point.index = data[header + 17];
				
				// move to the next satellite if this one has an invalid PRN
				while (point.index == 0) {
					// A record with PRN byte 0 is skipped in 24-byte steps, and the outer loop
					// ends if the data runs out.
					header += 4 * 6;
					if (header + 17 >= data.length)
						break;
					point.index = data[header + 17];
				}
				if (header + 22 >= data.length)
					break;
				
				// The noise value is 20 plus bits 21–26 of the 4-byte word at record offset 18; a
				// field value of 25 gives 45.
				double psrNoise = 20L + ((ByteUtil.readUnsignedInt(data, header + 18) >> 21) & 0x3fL);
				header += 4 * 6;
				
				if (satelliteSystem == 0) {
					// GPS
					if ( trackingState == 5 || trackingState == 9 ) {
						point.latitude = psrNoise;
						getReceiver().trackPoints.value.add((TrackPoint)point.clone());
						if (getMessage().getSatellites().value.containsKey(point.index))
							getMessage().getSatellites().value.get(point.index).NoiseL2 = (int)point.latitude;
					}
				} else if (satelliteSystem == 4) {
					// BD2 stuffs
					point.index += 160;
					
					// BeiDou PRNs are shifted by 160 to match the satellite map keys. States 1 and
					// 5 fill NoiseL2 and states 2 and 6 fill NoiseL3.
					if (trackingState == 1 || trackingState == 5) {		// B2
						point.latitude = psrNoise;
						CommLogger.logDebug("B2..." + psrNoise);
						CommLogger.logDebug("prn..." + point.index);
						if (getMessage().getSatellites().value.containsKey(point.index)) {
							getMessage().getSatellites().value.get(point.index).NoiseL2 = (int)point.latitude;
						}
					} else if (trackingState == 2 || trackingState == 6) {	// B3
						point.longitude = psrNoise;
						CommLogger.logDebug("B3..." + psrNoise);
						CommLogger.logDebug("prn..." + point.index);
						if (getMessage().getSatellites().value.containsKey(point.index)) {
							getMessage().getSatellites().value.get(point.index).NoiseL3 = (int)point.longitude;
						}
					}
				}
			}
			for (TrackPoint p : getReceiver().trackPoints.value) {
			}
			// Satellites with no L1, L2 or L3 noise after this log are removed, again iterating
			// over a copy of the map.
			for (Map.Entry<Integer, Satellite> p : new ConcurrentHashMap<Integer, Satellite>(getMessage().getSatellites().value).entrySet()) {
				if (p.getValue().NoiseL1 == 0 && p.getValue().NoiseL2 == 0 && p.getValue().NoiseL3 == 0) {
					getMessage().getSatellites().value.remove(p.getKey());
				}
			}
			sendEvent(31109);
			sendEvent(31118);
		}
		
		// message 174: DOP values
		data = pendingMessages[6];
		if (data != null) {
			//  4: 4 - PDOP.
			getMessage().getGpsPoint().value.PDop = ByteUtil.readFloat(data, 4);
			//  8: 4 - HDOP.
			getMessage().getGpsPoint().value.HDop = ByteUtil.readFloat(data, 8);
			
			sendEvent(31121);
			sendEvent(31119);
		}
		
		// Every slot is emptied so a body is never decoded twice; a log that didn't arrive since
		// the last call leaves its data untouched.
		for (int i = 0; i < pendingMessages.length; i++)
			pendingMessages[i] = null;
	}
	
	/**
	 * Sends a fixed command sequence for COM2 and the tracked systems, ending with saveconfig, and
	 * always returns true. RTCM30 and RTCM32 both map to RTCMV3, and CMR and any unlisted format
	 * map to CMR.
	 */
	@Override
	public boolean applySettings(ConnectionSettings settings) {
		writeLine("");
		String correctionFormat = "";
		writeLine("datum wgs84");
		
		switch (settings.protocolType) {
		case RTCA:
			correctionFormat = "RTCA";
			break;
		case RTCM23:
			correctionFormat = "RTCM";
			break;
		case RTCM30:
		case RTCM32:
			correctionFormat = "RTCMV3";
			break;
		case NovAtel:
			correctionFormat = "NOVATEL";
			break;
		case NovAtelx:
			correctionFormat = "NOVATELX";
			break;
		default:
			correctionFormat = "CMR";
			break;
		} 
		writeLine("unlogall com2");
		writeLine("undulation table");
		writeLine("fix none");
		writeLine(String.format("com com2 %1$s n 8 1 n off off", settings.baudRate));
		// Multi-GNSS receivers, and models flagged by longFrames, get auto interface mode on COM2,
		// and the computed correctionFormat is only sent on the other branch.
		if (getReceiver().config.value.supportsMultiGnss() || getMessage().getAltitudeData().value.longFrames) {
			writeLine("dynamics auto");
			writeLine("rtkdynamics dynamic");
			writeLine("interfacemode com2 auto auto off");
		} else {
			writeLine(String.format("interfacemode com2 %1$s novatel off", correctionFormat));
		}
		// GPGGA output on COM2 is only requested when useGprs is set and sendPending is not; its
		// rate comes from settings.stopBits.
		if (settings.useGprs && !sendPending) {
			writeLine(String.format("log com2 gpgga ontime %1$s", settings.stopBits));
		}
		
		setElevationMask(settings.elevationCutoff);
		writeLine("rtkqualitylevel normal");
		
		if (getReceiver().config.value.supportsMultiGnss() || getMessage().getAltitudeData().value.longFrames) {
			writeLine("unlockoutall");
			// On the multi-GNSS branch the checksum flag switches GLONASS between auto and idle,
			// and the debug flag does the same for BeiDou. The single-GNSS branch only has the
			// glol1l2 assignment.
			if (settings.checksum) {
				writeLine("assignall glonass auto");
			} else {
				writeLine("assignall glonass idle");
			}
			if (settings.debug) {
				writeLine("assignall beidou auto");
			} else {
				writeLine("assignall beidou idle");
			}
		} else {
			if (settings.checksum) {
				writeLine("assignall glol1l2 auto");
			} else {
				writeLine("assignall glol1l2 idle");
			}
		}
		writeLine("rtktimeout 10");
		writeLine("saveconfig");
		return true;
	}
	
	/// <summary>
	/// Sets the elevation mask of the receiver.
	/// </summary>
	/// <param name="elevation">The satellite elevation angle in degrees.</param>
	public void setElevationMask(int elevation) {
		// The same angle is sent to all three cutoff commands, so the position, RTK and GLONASS
		// masks stay equal.
		writeLine("");
		writeLine(String.format("ecutoff %1$s", elevation));
		writeLine(String.format("rtkelevmask user %1$s", elevation));
		writeLine(String.format("gloecutoff %1$s", elevation));
	}

	/// <summary>
	/// Enables or disables the GLONASS system.
	/// </summary>
	/// <param name="enabled">True if GLONASS is enabled; False if disabled.</param>
	/// <returns>True on success; False on failure.</returns>
	public boolean setGlonassEnabled(boolean enabled) {
		// Commands are only sent when dualFreq is set and the requested state differs from
		// healthA. healthA is updated first, so a repeated call with the same value sends nothing.
		// The method returns true either way.
		if (getMessage().getAltitudeData().value.dualFreq && getMessage().getAltitudeData().value.healthA != enabled)
		{
			getMessage().getAltitudeData().value.healthA = enabled;
			if (getReceiver().config.value.supportsMultiGnss()) {
				writeLine("unlockoutall");
				if (enabled) {
					writeLine("assignall glonass auto");
				} else {
					writeLine("assignall glonass idle");
				}
			} else {
				if (enabled) {
					writeLine("assignall glol1l2 auto");
				} else {
					writeLine("assignall glol1l2 idle");
				}
			}
		}
		return true;
	}

	/// <summary>
	/// Enables or disables the BeiDou system.
	/// </summary>
	/// <param name="enabled">True if BD is enabled; False if disabled.</param>
	/// <returns>True on success; False on failure.</returns>
	public boolean setBeidouEnabled(boolean enabled) {
		// Only multi-GNSS or longFrames receivers are switched, and only on a change of healthD;
		// the method always returns true.
		if ((getReceiver().config.value.supportsMultiGnss() || getMessage().getAltitudeData().value.longFrames) && getMessage().getAltitudeData().value.healthD != enabled)
		{
			getMessage().getAltitudeData().value.healthD = enabled;
			writeLine("unlockoutall");
			if (enabled) {
				writeLine("assignall beidou auto");
			} else {
				writeLine("assignall beidou idle");
			}
		}
		return true;
	}

	@Override
	public boolean configure(boolean glonass, boolean beidou, boolean gps,
			boolean sbas) {
		// Both setters always return true, so && never short-circuits and both run. The gps and
		// sbas arguments are not used.
		return setGlonassEnabled(glonass) && setBeidouEnabled(beidou);
	}
	
	/// <summary>
	/// Gets the receiver configuration.
	/// </summary>
	/// <param name="config">Resulting configuration</param>
	/// <returns>Completion status</returns>
	@Override
	public boolean readConfig(ValueHolder<AltitudeRecord> config) {
		// A closed connection returns false before any command is sent.
		if (!getConnection().isOpen())
			return false;

		// Logging on COM1 is stopped before the queries so replies aren't mixed with log output.
		clearData();

		// query the elevation cutoff, com configuration and version of the current receiver
		boolean succeeded = getProtocolType() != -1 && queryComConfig() && queryVersion();

		// use defaults if there were problems
		if (!succeeded) {
			// Defaults when any query failed: cutoff 5, RTCM32 in and out, 19200 baud.
			getReceiver().config.value.elevationCutoff = 5.0;
			getReceiver().config.value.inputFormat = CorrectionFormat.RTCM32;
			getReceiver().config.value.outputFormat = CorrectionFormat.RTCM32;
			getReceiver().config.value.baudRate = 19200;
			succeeded = true;
		}
		
		config.value.elevationCutoff = (int)getReceiver().config.value.elevationCutoff;
		config.value.baudRate = getReceiver().config.value.baudRate;
		config.value.inputFormat = getReceiver().config.value.inputFormat;
		config.value.outputFormat = getReceiver().config.value.outputFormat;
		config.value.firmwareVersion = getReceiver().config.value.firmwareVersion;
		config.value.dualFreq = getReceiver().config.value.supportsGlonass();
		config.value.configured = true;
		// longFrames was set on the message's altitude data by queryVersion, so it must be copied
		// before that data is replaced by the clone below.
		config.value.longFrames = getMessage().getAltitudeData().value.longFrames;
		
		getMessage().setAltitudeData((AltitudeRecord)config.value.clone());
		sendEvent(31128);

		return succeeded;
	}
	
	/// <summary>
	/// Stores the given options in the receiver configuration.
	/// </summary>
	/// <param name="config">Options to store</param>
	/// <param name="userDefinedLabel">userDefinedLabel</param>
	/// <returns>Completion status</returns>
	@Override
	public boolean storeConfig(RtkConfig config, String userDefinedLabel) {
		// Copies the RTK options into the message's altitude data without sending anything to the
		// receiver. The label is stored as firmwareVersion and healthD takes getEnableGalileo();
		// the method always returns true.
		getMessage().getAltitudeData().value.elevationCutoff = config.getMinElevation();
		getMessage().getAltitudeData().value.inputFormat = config.getFormat();
		getMessage().getAltitudeData().value.outputFormat = config.getFormat();
		getMessage().getAltitudeData().value.firmwareVersion = userDefinedLabel;
		getMessage().getAltitudeData().value.dualFreq = config.getDualFreq();
		getMessage().getAltitudeData().value.healthA = config.getEnableGlonass();
		getMessage().getAltitudeData().value.configured = true;
		getMessage().getAltitudeData().value.longFrames = config.getFallback();
		getMessage().getAltitudeData().value.healthD = config.getEnableGalileo();
		return true;
	}

	@Override
	public void clearData() {
		// Stops every log on COM1 and, when sendPending is set, restarts GPGGA at one per second.
		writeLine("");
		writeLine("unlogall com1");
		if (sendPending) {
			writeLine("log gpgga ontime 1");
		}
	}
	
	/// <summary>
	/// Configures the BESTPOS message
	/// </summary>
	/// <param name="coordinate">Log trigger to use.</param>
	/// <param name="interval">Recording interval or distance.</param>
	@Override
	public void setLocation(Coordinate coordinate, float interval) {
		// The interval is formatted with %s, so a float 1 becomes "1.0" in the command. Every
		// path, including an unlisted trigger, ends with saveconfig.
		writeLine("");

		switch (coordinate) {
		case once:
			// set the rate to once on the requested message
			writeLine("log bestposb");
			break;
		case onchanged:
			// set the rate to onchanged on the requested message
			writeLine("log bestposb onchanged");
			break;
		case interval:
			// set the rate to time on the requested message
			writeLine(String.format("log bestposb ontime %1$s", interval));
			break;
		case cancel:
			// close the requested message
			writeLine("unlog bestposb");
			break;
		default:
			break;
		}
		writeLine("saveconfig");
	}

	/// <summary>
	/// Configures the GPGSV and TRACKSTATB messages.
	/// </summary>
	/// <param name="coordinate">Log trigger to use.</param>
	/// <param name="interval">Recording interval or distance.</param>
	@Override
	public void setEphemeris(Coordinate coordinate, float interval) {
		// Both the GPGSV and TRACKSTATB logs get the same trigger; for the interval case
		// TRACKSTATB gets an extra trailing argument 1.
		writeLine("");
		switch (coordinate) {
		case once:
			// set the rate to once on the requested message
			writeLine("log gpgsv");
			writeLine("log TrackStatb");
			break;
		case onchanged:
			// set the rate to onchanged on the requested message
			writeLine("log gpgsv onchanged");
			writeLine("log TrackStatb onchanged");
			break;
		case interval:
			// set the rate to time on the requested message
			writeLine(String.format("log gpgsv ontime %1$s",  interval));
			writeLine(String.format("log TrackStatb ontime %1$s 1", interval));
			break;
		case cancel:
			// close the requested message
			writeLine("unlog gpgsv");
			writeLine("unlog TrackStatb");
			break;
		default:
			break;
		}
		writeLine("saveconfig");
	}

	/// <summary>
	/// Configures the GPGSA message.
	/// </summary>
	/// <param name="coordinate">Log trigger to use.</param>
	/// <param name="interval">Recording interval or distance.</param>
	@Override
	public void setDop(Coordinate coordinate, float interval) {
		// Same pattern as setLocation, applied to the GPGSA log.
		writeLine("");
		switch (coordinate) {
		case once:
			// set the rate to once on the requested message
			writeLine("log gpgsa");
			break;
		case onchanged:
			// set the rate to onchanged on the requested message
			writeLine("log gpgsa onchanged");
			break;
		case interval:
			// set the rate to time on the requested message
			writeLine(String.format("log gpgsa ontime %1$s", interval));
			break;
		case cancel:
			// close the requested message
			writeLine("unlog gpgsa");
			break;
		default:
			break;
		}
		writeLine("saveconfig");
	}

	/// <summary>
	/// Configures the REFSTATION message.
	/// </summary>
	/// <param name="coordinate">Log trigger to use.</param>
	/// <param name="interval">Recording interval or distance.</param>
	/// <param name="baseOnBest">Value indicating whether to base on the best position.</param>
	@Override
	public void setBaseLocation(Coordinate coordinate, float interval, boolean baseOnBest) {
		writeLine("");
		// onchanged is not passed through for this log; it becomes a one-second ontime rate.
		switch (coordinate) {
		case once:
			// set the rate to once on the requested message
			writeLine("log refstationb");
			break;
		case onchanged:
			// onchanged is requested as a one second rate
			writeLine("log refstationb ontime 1");
			break;
		case interval:
			// set the rate to time on the requested message
			writeLine(String.format("log refstationb ontime %1$s", interval));
			break;
		case cancel:
			// close the requested message
			writeLine("unlog refstationb");
			break;
		default:
			break;
		}
		writeLine("saveconfig");
	}

	/// <summary>
	/// Configures the GPZDA message.
	/// </summary>
	/// <param name="coordinate">Log trigger to use.</param>
	/// <param name="interval">Recording interval or distance.</param>
	@Override
	public void setTime(Coordinate coordinate, float interval) {
		// Same pattern as setLocation, applied to the GPZDA log.
		writeLine("");
		switch (coordinate) {
		case once:
			// set the rate to once on the requested message
			writeLine("log gpzda");
			break;
		case onchanged:
			// set the rate to onchanged on the requested message
			writeLine("log gpzda onchanged");
			break;
		case interval:
			// set the rate to time on the requested message
			writeLine(String.format("log gpzda ontime %1$s", interval));
			break;
		case cancel:
			// close the requested message
			writeLine("unlog gpzda");
			break;
		default:
			break;
		}
		writeLine("saveconfig");
	}

	/// <summary>
	/// Queries the versions for the current receiver
	/// </summary>
	public final boolean queryVersion() {
		writeLine("");

		ValueHolder<Boolean> expectedFound = new ValueHolder<Boolean>(false);
		// The reply must match ten skipped comma fields followed by seven quoted fields and an
		// 8-digit hex checksum; groups 1–7 are model, serial, hardware, firmware, boot version,
		// compile date and time.
		Matcher match = sendCommandForMatch("log versiona\r\n", Pattern.compile("#VERSIONA,(?:[^,]*,){10}\"([^,]*)\",\"([^,]*)\",\"([^,]*)\",\"([^,]*)\",\"([^,]*)\",\"([^,]*)\",\"([^,]*)\"\\*([\\da-fA-F]{8})"), 2, 1000, expectedFound);
		if (expectedFound.value) {
			getReceiver().config.value.model = match.group(1);
			// longFrames is true for any model string that contains the letter C.
			getMessage().getAltitudeData().value.longFrames = match.group(1).indexOf('C') != -1;
			getReceiver().config.value.serialNumber = match.group(2);
			getReceiver().config.value.hardwareVersion = match.group(3);
			if (getReceiver().config.value.supportsMultiGnss() || getMessage().getAltitudeData().value.longFrames) {
				String pattern = "OEM(\\d+)\\wN\\d+";
				try {
					Pattern p1 = Pattern.compile(pattern);
					Matcher m1 = p1.matcher(match.group(4));
					if (m1.matches()) {
						// For example, a firmware field "OEM45000AN1" matches with group 1
						// "45000", giving 45000 / 10000 − 2.2 = 2.3, stored as "2.300". A field
						// that doesn't match the whole pattern is kept as is.
						double version = (double)ByteUtil.parseLong(m1.group(1)) / 10000 - 2.2;
						getReceiver().config.value.firmwareVersion = String.format("%1$.3f", version);
					} else {
						getReceiver().config.value.firmwareVersion = match.group(4);
					}
				} catch (Exception e) {
					getReceiver().config.value.firmwareVersion = match.group(4);
				}
			} else {
				getReceiver().config.value.firmwareVersion = match.group(4);
			}
			getReceiver().config.value.bootVersion = match.group(5);
			getReceiver().config.value.compileDate = match.group(6);
			getReceiver().config.value.compileTime = match.group(7);
		}
		return expectedFound.value;
	}
	
	@Override
	public int getProtocolType() {
		// Returns the elevation cutoff from the ecutoff reply as an int, or -1 when no reply
		// matches. readConfig treats -1 as a failed query.
		int i = -1;
		writeLine("");
		
		ValueHolder<Boolean> expectedFound = new ValueHolder<Boolean>(false);
		// Matches "<", whitespace and a number; a reply "<     5.0" yields 5.
		Matcher match = sendCommandForMatch("log ecutoff\r\n", Pattern.compile("<\\s+(\\d+(?:\\.\\d+)?)"), 1, 2000, expectedFound);
		if (expectedFound.value) {
			try {
				// If parsing throws, the cutoff is stored as 0 but i stays -1, so the caller still
				// sees a failure.
				i = (int)parseDouble(match.group(1));
				getReceiver().config.value.elevationCutoff = i;
			} catch (Exception e) {
				getReceiver().config.value.elevationCutoff = 0;
			}
		}
		return i;
	}

	/// <summary>
	/// Queries the com configuration.
	/// </summary>
	public final boolean queryComConfig() {
		writeLine("");

		ValueHolder<Boolean> expectedFound = new ValueHolder<Boolean>(false);
		// Group 1 is the COM2 baud rate; groups 2 and 3 are the words after the two ON/OFF flags,
		// used as input and output format names.
		Matcher match = sendCommandForMatch("log comconfig\r\n", Pattern.compile("COM2 (\\d+) \\w \\d+ \\d+ \\w (?:OFF|ON) (?:OFF|ON) (\\w+) (\\w+) (?:OFF|ON)"), 2, 1000, expectedFound);
		if (expectedFound.value) {
			try {
				// Names are looked up in ComNames.names, and a name that isn't found falls back to
				// index 3.
				int lrt = Arrays.asList(ComNames.names).indexOf(match.group(2));
				int rrt = Arrays.asList(ComNames.names).indexOf(match.group(3));
				if (lrt == -1)
					lrt = 3;
				if (rrt == -1)
					rrt = 3;
				// A failing parseInt lands in the outer catch and makes the method return false,
				// even though the reply matched.
				getReceiver().config.value.baudRate = Integer.parseInt(match.group(1));
				try {
					getReceiver().config.value.inputFormat = CorrectionFormat.fromValue(lrt);
					getReceiver().config.value.outputFormat = CorrectionFormat.fromValue(rrt);
				} catch (Exception e) {
					CommLogger.logError(e, "ProtocolNovatel -> LogRefType");
					getReceiver().config.value.inputFormat = CorrectionFormat.CMR;
					getReceiver().config.value.outputFormat = CorrectionFormat.CMR;
				}
			} catch (Exception e) {
				CommLogger.logError(e, "ProtocolNovatel -> LogRefType");
				return false;
			}
		}
		return expectedFound.value;
	}
	/// <summary>
	/// Dispatches a set of data request records to the appropriate message.
	/// </summary>
	/// <param name="records">Records to dispatch</param>
	@Override
	public void dispatchRecords(DataRequest[] records) {
		// The scan stops as soon as both a Location and a Time record are found; for [Time,
		// Location] this gives timeIndex 0 and locationIndex 1.
		int locationIndex = -1, timeIndex = -1;
		
		for (int i = 0; i < records.length; i++) {
			switch (records[i].type) {
			case Location:
				locationIndex = i;
				break;
			case Time:
				timeIndex = i;
				break;
			default:
				break;
			}
			if (locationIndex > -1 && timeIndex > -1)
				break;
		}
	
		DataRequest[] trimmedRecords;
	
		// the time request is dropped when a location request is present
		if (locationIndex > -1 && timeIndex > -1) {
			List<DataRequest> requests = new ArrayList<DataRequest>();
			// Only the record at timeIndex is dropped; any other Time records after the break are
			// passed on unchanged.
			for (int i = 0; i < records.length; i++) {
				if (i != timeIndex)
					requests.add(records[i]);
			}
			trimmedRecords = new DataRequest[requests.size()];
			trimmedRecords = requests.toArray(trimmedRecords);
			super.dispatchRecords(trimmedRecords);			
		} else {
			super.dispatchRecords(records);
		}
		
		// GPGGA on COM1 is restarted after dispatching whenever sendPending is set.
		if (sendPending) {
			writeLine("log com1 gpgga ontime 1");
		}
	}

	
	/**
	 * Processes one byte of the CRC: eight rounds of shifting right and XOR-ing the reflected
	 * polynomial whenever the low bit was 1.
	 */
	private static long crcShift ( long n)
	{
		long k = 0;         // loop variable

	    for (k = 8; k > 0; k--) {
	        if ((n & 1) != 0) {
	            n = (n >> 1) ^ POLYNOMIAL;
	        } else {
	            n = (n >> 1);
	        }
	    }

	    return n;
	}


	//---------------------------------------------------------------------------
	// <summary>
	// Computes the 32-bit CRC of the first bytes of the log data.
	// </summary>
	// <param name="data">the log data</param>
	// <param name="length">length of the data</param>
	// <returns>CRC</returns>
	//---------------------------------------------------------------------------
	public static long computeCrc (byte[] data, long length) {
	    // Starts from 0 with no final inversion, so the value is compared directly with the 4
	    // bytes that follow a log. Only the first length bytes of data are used.
	    long crc = 0;         // crc
	    int k = 0;

	    for (k = 0; k < length; k++)
	    {
	        // The byte is sign-extended when XOR-ed, but & 0xFF keeps only its low 8 bits, so
	        // bytes above 127 give the same result as unsigned ones.
	        crc = (crc >> 8 & 0x00FFFFFF) ^ crcShift((crc ^ data[k]) & 0xFF);
	    }
	    return crc;
	}
	
	/**
	 * The reflected CRC-32 polynomial used by crcShift.
	 */
	private final static long POLYNOMIAL = 0xEDB88320L;
	
	/**
	 * Renumbers PRNs 38–61 to 65–88 (adding 27) and returns every other value unchanged.
	 */
	protected final int adjustGlonassPrn(int old) {
		if (old >= 38 && old <= 61) {
			return old + 27;
		}
		return old;
	}


	/**
	 * This and the following rate setters write only when a connection exists and is open;
	 * otherwise the request is dropped without notice.
	 */
	@Override
	public void setGgaRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gpggalong ontime " + rate);
	}


	@Override
	public void setVtgRate(int rate) {
		if (connection != null && connection.isOpen())
		 connection.writeLine("log gpvtg ontime " + rate);

	}


	@Override
	public void setRmcRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gprmc ontime " + rate);
	}


	@Override
	public void setGsvRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gpgsv ontime " + rate);
	}
	
	public void setGpzdaRate(int time) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gpzda ontime " + time);
	}


	@Override
	public void setGsaRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gpgsa ontime " + rate);
	}


	@Override
	public void setGstRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log gpgst ontime " + rate);
	}


	/**
	 * Only COM1 logging is stopped here; COM2 is handled by applySettings.
	 */
	@Override
	public void unlogAll() {
		if (connection != null && connection.isOpen())
			connection.writeLine("unlogall com1");
	}
	
	public void setTrackStatRate(int time) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log trackstatb ontime " + time);
	}
	
	public void setBestPosRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log bestposb ontime " + rate);
	}
	
	public void setRefStationRate(int rate) {
		if (connection != null && connection.isOpen())
			connection.writeLine("log refstationb ontime " + rate);
	}
	
	/**
	 * Writes saveconfig directly, without the leading empty line the other command methods send.
	 */
	public void saveConfig() {
		if (connection != null && connection.isOpen())
			connection.writeLine("saveconfig");
	}
}
