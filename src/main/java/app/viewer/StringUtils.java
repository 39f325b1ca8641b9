package app.viewer;

public class StringUtils {

	/**
	 * The search restarts from the start of the result each time. If s2 contains toBeReplaced this
	 * never ends, and an empty toBeReplaced also loops forever.
	 */
	public static String replaceAll(String s1,String toBeReplaced,String s2)
	{
		String s=s1;
		int pos=s.indexOf(toBeReplaced);
		while (pos!=-1)
		{
			s=s.substring(0,pos)+s2+s.substring(pos+toBeReplaced.length());
			pos=s.indexOf(toBeReplaced);
		}
		return s;
	}
	
	private static long lastUniqueId=0;
	
	/**
	 * Returns current milliseconds, bumped past the last value so ids stay strictly increasing
	 * even within the same millisecond or if the clock goes back.
	 */
	public static synchronized String nextUniqueId()
	{
		long t=System.currentTimeMillis();
		if (t<=lastUniqueId) t=lastUniqueId+1;
		lastUniqueId=t;
		return ""+t;
	}
	
	/**
	 * Formatta una durata espressa in millisecondi in formato HH:MM:SS (ore, minuti e secondi)
	 * @param msec La durata in millisecondi
	 * @return La stringa che rappresenta la durata in formato HH:MM:SS
	 */
	public static String formatDuration(long msec)
	{
		long h=msec/3600000,m,s;
		msec=msec-(h*3600000);
		m=msec/60000;
		msec=msec-(m*60000);
		s=msec/1000;
		if (h<0 || m<0 || s<0)
		{
			h=0;
			m=0;
			s=0;
		}
		String result;
		if (h>=24)
			result="> 24 h";
		else result=FormatUtil.formatDecimal((int)h,2)+":"+FormatUtil.formatDecimal((int)m,2)+":"+FormatUtil.formatDecimal((int)s,2);
		return result;
	}
	
	/**
	 * Needs exactly one '@', a non-empty local part, and a domain of 3 or more characters with a
	 * '.' after its first character and not at its end. The placeholder address is always
	 * rejected. A null argument throws.
	 */
	public static boolean isValidEmail(String add)
	{
		add=add.trim();
		boolean isValid=false;
		String[] el=add.split("@");
		if (add.equalsIgnoreCase("someone@somedomain.com")) isValid=false;
		else if (el.length==2 && el[0].length()>=1 && el[1].length()>=3)
		{
			if (el[1].indexOf(".")>0 && !el[1].endsWith("."))
				isValid=true;
		} 
		return isValid;
	}
	
}
