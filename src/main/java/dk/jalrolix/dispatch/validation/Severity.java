/*
 * Three severity levels for a violation, with a lenient parser.
 */
package dk.jalrolix.dispatch.validation;

public enum Severity {
	Info,
	Warning,
	Severe;

	public static Severity valueOf(String s, Severity defaultValue) {
		try {
			return Severity.valueOf(s);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}
	
	/**
	 * Severe outranks Warning, which outranks Info. Null arguments count as Info.
	 */
	public static Severity getWorst(Severity s1, Severity s2) {
		if (s1 == Severe || s2 == Severe) 
			return Severe;
		if (s1 == Warning || s2 == Warning) 
			return Warning;
		return Info;
		
	}
}
