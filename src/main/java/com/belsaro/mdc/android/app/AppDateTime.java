/*
 * Gives the app its current time and converts between dates, fixed-format strings and
 * yyyyMMddHHmmss long timestamps. The singleton's constructor starts the inner adjust process,
 * which reads the server URL from the login params and the "usentpdatetime" rate from the app
 * params, so both must be ready before the first getInstance call. getCurrentDateTime asks that
 * process for a clock extrapolated from the last NTP reading and falls back to the device clock,
 * flagging which one was used in DateTimeData. The static converters share the sb buffer and read
 * fields with the device's default Calendar and time zone.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.app.support.RequestNtpDateTimeThread;
import com.belsaro.mdc.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppDateTime implements AppParams.ParamsKeys{

	// Singleton
	private static AppDateTime me = null;

	private static final Object _lock = new Object();
	/**
	 * Reused by convertDateToString and createDateFromStrings; each clears it with setLength(0)
	 * before appending, so its contents only hold until the next call.
	 */
	private static final StringBuffer sb = new StringBuffer("");
	
	/**
	 * Set by _init during construction; refresh rebuilds it if it is ever null.
	 */
	private NtpDateTimeAdjustProcess adtap = null;
	

	// Date Constants
	public final static int DATETYPE_YYYY_MM_DD = 1;
	/**
	 * Codes passed as outDateType; each selects one pattern in the conversion switches, for
	 * example 2 is dd/MM/yyyy and 7 is yyyyMMdd.
	 */
	public final static int DATETYPE_DD_BARRA_MM_BARRA_YYYY = 2;
	public final static int DATETYPE_DDMMYYYY = 4;
	public final static int DATETYPE_DDMMYY = 5;
	public final static int DATETYPE_DD_BARRA_MM_BARRA_YY = 6;
	public final static int DATETYPE_YYYYMMDD = 7; 
	
	// Time Constants
	public final static int TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS = 20;
	/**
	 * Codes passed as outTimeType, kept apart from the date codes (20 and up) so the two sets do
	 * not overlap.
	 */
	public final static int TIMETYPE_HH_DUEPUNTI_MM = 21;
	public final static int TIMETYPE_HHMMSS = 22;

	// Calendar Constants
	public final static int GIORNO = 0;
	public final static int MESE = 1;
	public final static int ANNO = 2;
	
	

	private AppDateTime(){
		super();
		_init(true);
	}

	/**
	 * Created lazily on the first call, and that call also starts the NTP adjust process.
	 */
	public static AppDateTime getInstance(){
		if(me == null)
			me = new AppDateTime();
		return me;
	}
	
	
	/**
	 * Starts an endless background thread that logs the current time and its NTP flag every 5
	 * seconds.
	 */
	private void _test(){
		new Thread(){
			public void run() {
				while(true){
					try {
						Thread.sleep(5000);
					} catch (Exception e) {}
					
					DateTimeData dd = getCurrentDateTime();
					Logger.d("DTTM : " + dd.getDate() + " ISNTP: " + dd.isNtp());
				}
			};			 			
		}.start();
	}

	
	/**
	 * forceConstruction only changes the log text; the process is always recreated and started.
	 */
	private void _init(boolean forceConstruction){
		adtap = new NtpDateTimeAdjustProcess();
		adtap.startAutoDateTimeAdjustProcess();
		
		StringBuilder sb = new StringBuilder();
			sb.append("AppDateTime - ");
			sb.append(forceConstruction ? "Created":"Initialized");
			sb.append(" succesfuly.");
		Logger.d(sb.toString());
	}
	
	
	/**
	 * Restarts the process so that a changed server URL or "usentpdatetime" rate takes effect.
	 */
	public void refresh(){
		
		if(adtap != null)
			adtap.refresh();
		else{
		//try to rebuild
			adtap = new NtpDateTimeAdjustProcess();
			adtap.startAutoDateTimeAdjustProcess();
		}
	}
	

	/**
	 * Starts from the device clock and replaces it only when the process has a thread and that
	 * thread yields a date, so isntp is true exactly when the returned date came from NTP.
	 */
	public DateTimeData getCurrentDateTime(){
		Date d = null;
		Date now = null;
		boolean isntp = false;

		d = new Date();
		if(adtap != null && adtap.isNtpDateTimeActive()){
			now = adtap.getDateTime();

			if(now != null){
				d = now;
				isntp = true;
			}
		}
		DateTimeData ddata = new DateTimeData(d, isntp);
		return ddata;
	}


	/**
	 * Owns the request thread and turns its last reply into a running clock.
	 */
	private class NtpDateTimeAdjustProcess{
		
		// Reference for retrieving device date time from an NTP server
		private RequestNtpDateTimeThread ntpThread = null;

		// Last date and time exctrated from ntp
		private Date lastDate = null;
		
		
		public NtpDateTimeAdjustProcess(){
			super();
		}
		
		public void stopAutoDateTimeAdjustProcess(){
			
			Logger.d("AutoDateTimeAdjustProcess - Stopping.");
			if(ntpThread != null)
				ntpThread.stopNtpRequestThread();
			else {
				Logger.d("AutoDateTimeAdjustProcess - SyncThread is null while stopping.");	
			}
		}
		
		/**
		 * ntpThread is reset to null first, so a rate of 0 or less leaves the process inactive and
		 * getCurrentDateTime falls back to the device clock.
		 */
		public void startAutoDateTimeAdjustProcess(){
			
			Logger.d("AutoDateTimeAdjustProcess - Starting.");
			
			
			// Getting jserver url
			String serverUrl = AppLogin.getInstance().getUserParams().getServerUrl();
		
			// Getting NTPParam
			int rate = AppParams.getInstance().getIntValue("usentpdatetime");
			
			// If NTPParam is nt 0 or negative value
			ntpThread = null;
			if(rate > 0){
				ntpThread = new RequestNtpDateTimeThread(serverUrl, rate);
				ntpThread.start();				
			} 
		}

	
		
		/**
		 * True as soon as a thread exists, even before any reply has arrived; getDateTime can
		 * still return null.
		 */
		public boolean isNtpDateTimeActive(){
			return ntpThread != null;
		}

		public void refresh(){
			stopAutoDateTimeAdjustProcess();
			startAutoDateTimeAdjustProcess();
		}
		
		/**
		 * Adds the local time elapsed since the reply to the NTP time. For example, an NTP time of
		 * 12:00:00.000 captured at local millis 1000 and read when currentTimeMillis is 4000 gives
		 * 12:00:03.000.
		 */
		public Date getDateTime(){
			
			if(ntpThread == null)
				return null;
			
			RequestNtpDateTimeThread.NtpDate ntpDate = ntpThread.getNtpDate();
			
			if(ntpDate == null)
				return null;
						
			Date ntpDateTime = ntpDate.getNtpDate();
			long ntpMillis = ntpDate.getLocalMillis();
			long cm = System.currentTimeMillis();

			// If the device clock has gone back past the capture moment, the elapsed time would be
			// negative, so null makes the caller use the device clock.
			if(cm < ntpMillis)
				return null;

			long now =ntpDateTime.getTime()  + (cm - ntpMillis);
			Date ret = new Date(now);
			
			return ret;
		} 
		
		
	}
	
	
	
	
	/**
	 * On failure, or for a code that is not a date code, the result defaults to the current date
	 * and time.
	 */
	public static Date convertStringToDate(String inDate, int outDateType){
		return convertStringToDate(inDate, outDateType, new Date());
	}

	/**
	 * Picks the pattern from the code and parses inDate. A code with no case leaves defDate
	 * untouched, and any parse error (including a null or badly formed string) also returns
	 * defDate. SimpleDateFormat is lenient by default, so 32/01 rolls over into the next month
	 * instead of failing.
	 */
	public static Date convertStringToDate(String inDate, int outDateType, Date defDate){

		Date ret = defDate;
		SimpleDateFormat sdf = new SimpleDateFormat(); 

		try{
			switch(outDateType){

			case DATETYPE_DDMMYYYY:
				sdf.applyPattern("ddMMyyyy");
				ret = sdf.parse(inDate);
				break;

			case DATETYPE_DD_BARRA_MM_BARRA_YYYY:
				sdf.applyPattern("dd/MM/yyyy");
				ret = sdf.parse(inDate);
				break;

			case DATETYPE_YYYY_MM_DD:	
				sdf.applyPattern("yyyy-MM-dd");
				ret = sdf.parse(inDate);
				break;

			case DATETYPE_DDMMYY:	
				sdf.applyPattern("ddMMyy");
				ret = sdf.parse(inDate);
				break;

			case DATETYPE_DD_BARRA_MM_BARRA_YY:	
				sdf.applyPattern("dd/MM/yy");
				ret = sdf.parse(inDate);
				break;

			case DATETYPE_YYYYMMDD:	
				sdf.applyPattern("yyyyMMdd");
				ret = sdf.parse(inDate);
				break;
			}
		}catch (Exception e) {
			ret = defDate;
		}

		System.out.println("DATA IN: " + inDate);
		System.out.println("DATE OUT: " + (ret != null ? sdf.format(ret) : null));
		return ret;
	}


	/**
	 * The date part is today and the fallback is now.
	 */
	public static Date convertStringToTime(String inTime, int outTimeType){
		return convertStringToTime(inTime, outTimeType, null, new Date());
	}

	/**
	 * inDate serves both as the day the time is set on and as the fallback.
	 */
	public static Date convertStringToTime(String inTime, int outTimeType, Date inDate){
		return convertStringToTime(inTime, outTimeType, inDate, inDate);
	}
	
	
	
	/**
	 * Reads digits at fixed positions. For example, "093015" with TIMETYPE_HHMMSS gives 09:30:15,
	 * and "09:30" with TIMETYPE_HH_DUEPUNTI_MM gives 09:30:00. A code with no case leaves
	 * midnight. A short string, a non-digit or null lands in the catch and returns defaultDate.
	 */
	public static Date convertStringToTime(String inTime, int outTimeType, Date inDate, Date defaultDate){
		
		int h = 0;
		int m = 0;
		int s = 0;
		Date ret = null;
		
		try{
			
			switch(outTimeType){

				case TIMETYPE_HHMMSS:	

					h = Integer.parseInt(inTime.substring(0, 2));
					m = Integer.parseInt(inTime.substring(2, 4));
					s = Integer.parseInt(inTime.substring(4, 6));
					break;
	
				case TIMETYPE_HH_DUEPUNTI_MM:	
					
					h = Integer.parseInt(inTime.substring(0, 2));
					m = Integer.parseInt(inTime.substring(3, 5));
					break;
				
				case TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS:	
					
					h = Integer.parseInt(inTime.substring(0, 2));
					m = Integer.parseInt(inTime.substring(3, 5));
					s = Integer.parseInt(inTime.substring(6, 8));
					break;
			}		
				
			
			// Milliseconds are not cleared, so they come from inDate, or from the current time
			// when inDate is null.
			Calendar ins = Calendar.getInstance();
			if(inDate != null)
				ins.setTime(inDate);
			ins.set(Calendar.HOUR_OF_DAY, h);
			ins.set(Calendar.MINUTE, m);
			ins.set(Calendar.SECOND, s);
			Date otime = ins.getTime();
			long ltime = otime.getTime();
			ret = new Date(ltime);
		}catch (Exception e) {
			ret = defaultDate;
		}
		
		return ret;
	}

	

	/**
	 * Returns {dd, MM, yyyy}; a null date yields today's parts because convertDateToString formats
	 * the current date for null.
	 */
	public static String[] splitDateToStrings(Date date){
		String d = convertDateToString(date, DATETYPE_DD_BARRA_MM_BARRA_YYYY);
		return new String[]{
				d.substring(0, 2),
				d.substring(3, 5),
				d.substring(6)
		};
	}
	
	
	/**
	 * Takes characters 0-1 as day, 3-4 as month and 6 onward as year, so any separator is
	 * accepted; a string shorter than 6 characters throws here instead of returning defaultDate.
	 */
	public static Date createDateFromStrings(String gg_mm_yyyy, Date defaultDate){
		String ggmmyyyy[] = new String[]{
				gg_mm_yyyy.substring(0, 2),
				gg_mm_yyyy.substring(3, 5),
				gg_mm_yyyy.substring(6)
		};
		
		return createDateFromStrings(ggmmyyyy[0], ggmmyyyy[1], ggmmyyyy[2], defaultDate);
	}
	
	public static Date createDateFromStrings(String day, String month, String year, Date defaultDate){
		
		sb.setLength(0);
		sb.append(day);
		sb.append("/");
		sb.append(month);
		sb.append("/");
		sb.append(year);
		
		return convertStringToDate(sb.toString(), DATETYPE_DD_BARRA_MM_BARRA_YYYY, defaultDate);
	}
	

	/**
	 * A null inDate formats the current date, and any code without its own case falls into the
	 * dd/MM/yyyy branch. The two-digit formats take characters 2-3 of the year, so 2024 becomes
	 * "24".
	 */
	public static String convertDateToString(Date inDate, int outDateType){

		String ret = "";
		Calendar cal = Calendar.getInstance();

		if(inDate != null)
			cal.setTime(inDate);

		int c_day = cal.get(Calendar.DAY_OF_MONTH);		//genera: da 1 a 31
		int c_month = cal.get(Calendar.MONTH);			//genera: da 0 a 11
		int c_year = cal.get(Calendar.YEAR);


		// Calendar.MONTH counts from 0, so 1 is added before zero-padding.
		c_month++;			// aumento di 1 (0-11 --> 1-12)

		switch(outDateType){

		case DATETYPE_DDMMYYYY:
			sb.setLength(0);
			sb.append((c_day < 10) ? "0" + c_day : "" + c_day)
			.append((c_month < 10) ? "0" + c_month : "" + c_month)
			.append(c_year);
			break;

		case DATETYPE_DD_BARRA_MM_BARRA_YYYY:
		default:
			sb.setLength(0);
			sb.append((c_day < 10) ? "0" + c_day : "" + c_day)
			.append("/")
			.append((c_month < 10) ? "0" + c_month : "" + c_month)
			.append("/")
			.append(c_year);
			break;

		case DATETYPE_YYYY_MM_DD:	
			sb.setLength(0);
			sb.append(c_year).append("-")
			.append((c_month < 10) ? "0" + c_month : "" + c_month).append("-")
			.append((c_day < 10) ? "0" + c_day : "" + c_day);
			break;

		case DATETYPE_DDMMYY:	
			sb.setLength(0);
			sb.append((c_day < 10) ? "0" + c_day : "" + c_day)
			.append((c_month < 10) ? "0" + c_month : "" + c_month)
			.append(("" + c_year).substring(2, 4));
			break;

		case DATETYPE_DD_BARRA_MM_BARRA_YY:	
			sb.setLength(0);
			sb.append((c_day < 10) ? "0" + c_day : "" + c_day)
			.append("/")
			.append((c_month < 10) ? "0" + c_month : "" + c_month)
			.append("/")
			.append(("" + c_year).substring(2, 4));
			break;
			
		case DATETYPE_YYYYMMDD:	
			sb.setLength(0);
			sb.append(c_year)
			.append((c_month < 10) ? "0" + c_month : "" + c_month)
			.append((c_day < 10) ? "0" + c_day : "" + c_day);
			break;
		}

		ret = sb.toString();

		return ret;
	}	

	/**
	 * Uses the device time zone; a code other than the three time codes returns an empty string.
	 */
	public static String convertTimeToString(Date inTime, int outTimeType){

		String ret = "";
		Calendar cal = Calendar.getInstance();

		cal.setTime(inTime);
		
		int		c_h 	= cal.get(Calendar.HOUR_OF_DAY);	
		int		c_m 	= cal.get(Calendar.MINUTE);			
		int		c_s 	= cal.get(Calendar.SECOND);		
		
		switch(outTimeType){

			case TIMETYPE_HHMMSS:
				ret =	((c_h < 10) ? "0" : "") + c_h + 
						((c_m < 10) ? "0" : "") + c_m +
						((c_s < 10) ? "0" : "") + c_s;
				break;
	
			case TIMETYPE_HH_DUEPUNTI_MM:	
				ret =	((c_h < 10) ? "0" : "") + c_h + ":" + 
						((c_m < 10) ? "0" : "") + c_m;
				break;
	
			case TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS:	
				ret =	((c_h < 10) ? "0" : "") + c_h + ":" + 
						((c_m < 10) ? "0" : "") + c_m + ":" + 
						((c_s < 10) ? "0" : "") + c_s;
				break;
		}
		
		return ret;
	}

	/**
	 * Treats inTime as milliseconds and keeps only the remainder of a 24-hour day with no time
	 * zone applied. For example, 3,723,000 gives 3723 seconds, which is 01:02:03. TIMETYPE_HHMMSS
	 * has no case here and returns an empty string.
	 */
	public static String convertTimeToString(long inTime, int outTimeType){

		String ret = "";

		// seconds elapsed within the day
		int daySeconds = (int)(inTime / 1000 % 86400);

		int s = daySeconds % 60;
		int m = daySeconds / 60 % 60;
		int h = daySeconds / 60 / 60;
	    
		switch(outTimeType){

			case TIMETYPE_HH_DUEPUNTI_MM:	
				
				ret = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
				break;

			case TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS:	
				ret =	
						(h < 10 ? "0" : "") + h + ":" + 
						(m < 10 ? "0" : "") + m + ":" + 
						(s < 10 ? "0" : "") + s;
				break;

		}

		return ret;
	}


	/**
	 * Reads the first eight digits of a yyyyMMddHHmmss timestamp as yyyyMMdd, giving that day at
	 * midnight; a value with fewer digits, or one that fails to parse, yields the current date and
	 * time.
	 */
	public static Date convertTimeStampToDate(long timeStamp){
		
		Date ret = new Date();
		
		try {
			
			String str = String.valueOf(timeStamp).substring(0, 8);
			ret = convertStringToDate(str, DATETYPE_YYYYMMDD);
		} catch (Exception e) {
			Logger.d("AppDateTime.convertTimeStampToDate " + timeStamp);
		}
		
		return ret;
	}

	
	/**
	 * The digits after the eighth are read as HHmmss onto today's date, so a value ending in
	 * 143000 gives 14:30:00 today. Fewer than six remaining digits fall back to now inside
	 * convertStringToTime.
	 */
	public static Date convertTimeStampToTime(long timeStamp){

		Date ret = new Date();
		
		try {
			
			String str = String.valueOf(timeStamp).substring(8);
			ret = convertStringToTime(str, TIMETYPE_HHMMSS);
		} catch (Exception e) {
			Logger.d("AppDateTime.convertTimeStampToTime " + timeStamp);
		}

		return ret;
	}



	/**
	 * Builds the yyyyMMddHHmmss number from the NTP-aware current time, so 14:05:09 contributes
	 * the digits 140509. Its output is the input format of convertTimeStampToDate and
	 * convertTimeStampToTime.
	 */
	public long getCurrentTimeStamp(){

		Calendar calendar = Calendar.getInstance();
		DateTimeData ddata = getCurrentDateTime();

		calendar.setTime(ddata.getDate());
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DAY_OF_MONTH);

		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int n = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);

		return Long.parseLong(
							  ("" + y) +
							  ((m < 10 ? "0" : "") + m) +
							  ((d < 10 ? "0" : "") + d) +
							  ((h < 10 ? "0" : "") + h) +
							  ((n < 10 ? "0" : "") + n) +	
							  ((s < 10 ? "0" : "") + s)
					);
	}


	/**
	 * Same layout as getCurrentTimeStamp, taken from the given date in the device time zone.
	 */
	public static long getTimeStampFromDate(Date date){

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DAY_OF_MONTH);

		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int n = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);

		return Long.parseLong(
							  ("" + y) +
							  ((m < 10 ? "0" : "") + m) +
							  ((d < 10 ? "0" : "") + d) +
							  ((h < 10 ? "0" : "") + h) +
							  ((n < 10 ? "0" : "") + n) +	
							  ((s < 10 ? "0" : "") + s)
					);
	}

	
	
	/**
	 * An inner (non-static) class, so it is created through an AppDateTime instance, as
	 * getCurrentDateTime does.
	 */
	public class DateTimeData{

		private boolean ntp = false;
		private Date date = null;
		
		public DateTimeData(Date date, boolean ntp){
			super();
			this.ntp = ntp;
			this.date = date;
		}
		
		public boolean isNtp() {
			return ntp;
		}
		
		public Date getDate() {
			return date;
		}
	}
	
	
	/**
	 * Builds an object literal with unquoted keys. The offset comes from the raw zone offset
	 * without DST, and dst carries the DST savings in milliseconds only while daylight time is
	 * active. For example, a raw offset of -16,200,000 ms gives hours -4 and minutes -270 - (-240)
	 * = -30, which abs makes "GMT -4:30". A zero offset takes the else branch and gives "GMT
	 * 0:00".
	 */
	public static String getTimeZoneJSon() {

		TimeZone tz = TimeZone.getDefault();
		long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
		long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset())
				- TimeUnit.HOURS.toMinutes(hours);
		// avoid -4:-30 issue
		minutes = Math.abs(minutes);

		String result = "";
		if (hours > 0) {
			result = String.format("GMT +%d:%02d", hours, minutes);
		} else {
			result = String.format("GMT %d:%02d", hours, minutes);
		}

		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		
		StringBuilder timeJSon = new StringBuilder("");
		timeJSon.append("{");
		timeJSon.append("offset:\"").append(result).append("\", ");
		timeJSon.append("date:\"").append(sdf1.format(new Date())).append("\", "); 
		timeJSon.append("time:\"").append(sdf2.format(new Date())).append("\", ");
		timeJSon.append("id:\"").append(tz.getID()).append("\", ");
		timeJSon.append("dst:").append(tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0);
		timeJSon.append("}");

		return timeJSon.toString();
	}
	
}
