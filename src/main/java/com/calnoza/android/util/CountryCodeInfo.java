/*
 * Builds and hands out one shared lookup table of international dialing data, keyed by country
 * calling code with no leading plus. Each CountryCodeInfo holds a display name, the calling code,
 * the domestic trunk prefix and the list of exit codes dialed to leave that country. CountriesInfo
 * fills the static map while the field is still null and returns that same map on later calls; no
 * other code in the class reads the field. Every field is public and mutable, so any caller can
 * edit the table and its entries after they are built.
 */
package com.calnoza.android.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plain data holder. Both constructors assign their arguments straight to the public fields and do
 * no validation, so an entry holds whatever null or empty values a caller passes in.
 */
public class CountryCodeInfo
{
	/**
	 * Display name only, and not unique across the table: the entries keyed "8816" and "8817"
	 * carry the same name. A reverse lookup from name to code therefore cannot rely on it.
	 */
	public String CountryName;
	/**
	 * Digits only, with no plus sign. In every entry built by CountriesInfo it equals the map key,
	 * e.g. "380" under key "380". For table entries the key and this field can be used in place of
	 * each other.
	 */
	public String CountryCode; 										// международный код страны
	/**
	 * The values here are one or two characters long. "06" under key "36", "80" under "375" and
	 * "01" under "52" are two long, so stripping a trunk prefix must use its full length. The
	 * no-prefix marker is a real string, so a test has to compare with equals("-") rather than
	 * check for null or empty.
	 */
	public String TrunkCode; 											// префикс внутреннего набора ("-" если его нет)
	/**
	 * In many entries the exit code begins with the trunk digits, e.g. trunk "0" with exit "00"
	 * under "49", or trunk "8" with exit "810" under "7". A dialed "81049..." matches both, so
	 * exit codes have to be tested before the trunk prefix. Testing the trunk first would strip
	 * only "8" and leave "1049...". List order is the order of the add calls in the table.
	 */
	public ArrayList<String> ExitCodes; 								// коды выхода на международную связь из данной страны
	
	/**
	 * Keeps the caller's list reference as is. Later adds or removes on that list show up in
	 * ExitCodes, and the other way round.
	 */
	public CountryCodeInfo (String countryName, String countryCode, String trunkCode, ArrayList<String> exitCodes)
	{
		// Fields are set with no checks, so a null name, code or list is stored as it is.
		CountryName = countryName;
		CountryCode = countryCode;
		TrunkCode = trunkCode;
		ExitCodes = exitCodes;
	}	

	/**
	 * Convenience form for a country with a single exit code; the result is always a one-element
	 * list. A null exitCode still gives one element, and that element is null.
	 */
	public CountryCodeInfo (String countryName, String countryCode, String trunkCode, String exitCode)
	{
		// Same assignments as the list form; only the way the list is built differs.
		CountryName = countryName;
		CountryCode = countryCode;
		TrunkCode = trunkCode;
		// Double-brace initialization creates an anonymous ArrayList subclass whose instance
		// initializer calls add. It is declared inside a constructor, so it also holds a reference
		// to the CountryCodeInfo being built. It reads exitCode, which therefore has to stay
		// effectively final in this constructor. Its getClass() is that subclass and not
		// ArrayList, though equals against another list with the same elements still holds.
		ExitCodes = new ArrayList<String>() {{
		    add(exitCode);
		}};
	}	

	/**
	 * Public and non-final, so any code can read, replace or clear it directly. Reading it before
	 * CountriesInfo has run gives null. Setting it back to null makes the next CountriesInfo call
	 * build a new map from the table below.
	 */
	public static HashMap<String, CountryCodeInfo> countriesInfo = null;
	/**
	 * Returns the same map object on every call after the first, so a put or remove by one caller
	 * is seen by all later callers. Lookup is an exact string match on the key. A number written
	 * as "+380..." or "00380..." finds nothing until the "+" or exit code is stripped; get then
	 * returns null, not an error. Keys run from one to five digits and HashMap has no order. To
	 * find the code that starts a number, a caller has to try its leading digits. For
	 * "380441234567", "3" and "38" are absent and "380" is present. For "67231234", "6", "67" and
	 * "672" are absent and "6723" is present. Among the keys here, none is a prefix of
	 * another. So trying lengths shortest-first or longest-first finds the same entry; an added
	 * key that breaks this makes the order matter.
	 */
	public static HashMap<String, CountryCodeInfo> CountriesInfo ()
	{
		// The table is built only while the field is null. The empty map is assigned to the field
		// first and then filled put by put; the method returns after the last put below has run.
		if (countriesInfo == null) 
		{
			// Uses the default HashMap capacity, so the map rehashes several times as the puts
			// below add entries. That cost falls only on the call that builds the table.
			countriesInfo = new HashMap<String, CountryCodeInfo>();
			
			// Each put passes a new double-brace list, so every entry owns its own ExitCodes list,
			// and editing one entry's list leaves the others as they are. Inside this static
			// method the anonymous lists hold no outer instance. Here the key is a single digit,
			// so a number such as "12025550123" matches after one character. The trunk "1" equals
			// the key itself.
			countriesInfo.put("1",		new CountryCodeInfo ("United States of America", 	"1", 		"1", 	new ArrayList<String>() {{ add("011"); }}));
			countriesInfo.put("20",		new CountryCodeInfo ("Egypt", 						"20", 		"0", 	new ArrayList<String>() {{ add("00"); }}));
			// Keys from here through "269" are three digits, and no key "21" through "26" exists.
			// A prefix search on a number starting "21" finds nothing at length two and must go on
			// to length three.
			countriesInfo.put("211",	new CountryCodeInfo ("South Sudan", 				"211", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("212",	new CountryCodeInfo ("Morocco", 					"212", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("213",	new CountryCodeInfo ("Algeria", 					"213", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("216",	new CountryCodeInfo ("Tunisia", 					"216", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("218",	new CountryCodeInfo ("Libya", 						"218", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("220",	new CountryCodeInfo ("Gambia", 						"220", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("221",	new CountryCodeInfo ("Senegal", 					"221", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("222",	new CountryCodeInfo ("Mauritania", 					"222", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("223",	new CountryCodeInfo ("Mali", 						"223", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("224",	new CountryCodeInfo ("Guinea", 						"224", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("225",	new CountryCodeInfo ("Ivory Coast", 				"225", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("226",	new CountryCodeInfo ("Burkina Faso", 				"226", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("227",	new CountryCodeInfo ("Niger", 						"227", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("228",	new CountryCodeInfo ("Togo", 						"228", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("229",	new CountryCodeInfo ("Benin", 						"229", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("230",	new CountryCodeInfo ("Mauritius", 					"230", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("231",	new CountryCodeInfo ("Liberia", 					"231", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("232",	new CountryCodeInfo ("Sierra Leone", 				"232", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("233",	new CountryCodeInfo ("Ghana", 						"233", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// The exit code is "009" rather than "00". Stripping it from "00944..." leaves
			// "44...", which then matches key "44".
			countriesInfo.put("234",	new CountryCodeInfo ("Nigeria", 					"234", 		"0", 	new ArrayList<String>() {{ add("009");} }));
			countriesInfo.put("235",	new CountryCodeInfo ("Chad", 						"235", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("236",	new CountryCodeInfo ("Central African Republic", 	"236", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("237",	new CountryCodeInfo ("Cameroon", 					"237", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("238",	new CountryCodeInfo ("Cape Verde", 					"238", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("239",	new CountryCodeInfo ("Sao Tome and Principe", 		"239", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("240",	new CountryCodeInfo ("Equatorial Guinea", 			"240", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("241",	new CountryCodeInfo ("Gabon", 						"241", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("242",	new CountryCodeInfo ("Congo", 						"242", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("243",	new CountryCodeInfo ("Democratic Republic of Congo","243", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("244",	new CountryCodeInfo ("Angola", 						"244", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("245",	new CountryCodeInfo ("Guinea-Bissau", 				"245", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("246",	new CountryCodeInfo ("Diego Garcia", 				"246", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("247",	new CountryCodeInfo ("Ascension", 					"247", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("248",	new CountryCodeInfo ("Seychelles", 					"248", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("249",	new CountryCodeInfo ("Sudan", 						"249", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("250",	new CountryCodeInfo ("Rwanda", 						"250", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("251",	new CountryCodeInfo ("Ethiopia", 					"251", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("252",	new CountryCodeInfo ("Somalia", 					"252", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("253",	new CountryCodeInfo ("Djibouti", 					"253", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// Exit "000" starts with trunk "0", and "00" is not in this list. Stripping "000" from
			// "00033..." leaves "33...", which matches key "33".
			countriesInfo.put("254",	new CountryCodeInfo ("Kenya", 						"254", 		"0", 	new ArrayList<String>() {{ add("000");} }));
			countriesInfo.put("255",	new CountryCodeInfo ("Tanzania", 					"255", 		"0", 	new ArrayList<String>() {{ add("000");} }));
			countriesInfo.put("256",	new CountryCodeInfo ("Uganda", 						"256", 		"0", 	new ArrayList<String>() {{ add("000");} }));
			countriesInfo.put("257",	new CountryCodeInfo ("Burundi", 					"257", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("258",	new CountryCodeInfo ("Mozambique", 					"258", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("260",	new CountryCodeInfo ("Zambia", 						"260", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("261",	new CountryCodeInfo ("Madagascar", 					"261", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("262",	new CountryCodeInfo ("Mayotte", 					"262", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("263",	new CountryCodeInfo ("Zimbabwe", 					"263", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("264",	new CountryCodeInfo ("Namibia", 					"264", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("265",	new CountryCodeInfo ("Malawi", 						"265", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("266",	new CountryCodeInfo ("Lesotho", 					"266", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("267",	new CountryCodeInfo ("Botswana", 					"267", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("268",	new CountryCodeInfo ("Swaziland", 					"268", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("269",	new CountryCodeInfo ("Comoros", 					"269", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// A two-digit key between three-digit neighbours. "2" is not a key, so a number
			// starting "27" is found at length two.
			countriesInfo.put("27",		new CountryCodeInfo ("South Africa", 				"27",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("290",	new CountryCodeInfo ("Saint Helena", 				"290", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("291",	new CountryCodeInfo ("Eritrea", 					"291", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("297",	new CountryCodeInfo ("Aruba", 						"297", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("298",	new CountryCodeInfo ("Faroe Islands", 				"298", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("299",	new CountryCodeInfo ("Greenland", 					"299", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("30",		new CountryCodeInfo ("Greece", 						"30",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("31",		new CountryCodeInfo ("Netherlands", 				"31",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("32",		new CountryCodeInfo ("Belgium", 					"32",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("33",		new CountryCodeInfo ("France", 						"33",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("34",		new CountryCodeInfo ("Spain", 						"34",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("350",	new CountryCodeInfo ("Gibraltar", 					"350", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("351",	new CountryCodeInfo ("Portugal", 					"351", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("352",	new CountryCodeInfo ("Luxembourg", 					"352", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("353",	new CountryCodeInfo ("Ireland", 					"353", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("354",	new CountryCodeInfo ("Iceland", 					"354", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("355",	new CountryCodeInfo ("Albania", 					"355", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("356",	new CountryCodeInfo ("Malta", 						"356", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("357",	new CountryCodeInfo ("Cyprus", 						"357", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// Four exit codes of mixed length: "00" and three of three digits. None is a prefix of
			// another, so for "99044..." only "990" matches, leaving "44...". An added "99" would
			// also match, and then the longer code would have to be tried first.
			countriesInfo.put("358",	new CountryCodeInfo ("Finland", 					"358", 		"0", 
																														new ArrayList<String>() {{ add("00");  add("990");  add("994");  add("999");} }));
			countriesInfo.put("359",	new CountryCodeInfo ("Bulgaria", 					"359", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// The trunk "06" is two characters, and the exit code "00" shares only its first
			// digit. "06..." and "00..." are therefore told apart by the second digit.
			countriesInfo.put("36",		new CountryCodeInfo ("Hungary", 					"36",  		"06", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("370",	new CountryCodeInfo ("Lithuania", 					"370", 		"8", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("371",	new CountryCodeInfo ("Latvia", 						"371", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("372",	new CountryCodeInfo ("Estonia", 					"372", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("373",	new CountryCodeInfo ("Moldova", 					"373", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("374",	new CountryCodeInfo ("Armenia", 					"374", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// Trunk "80" and exit "810" share the first digit "8". For "81049..." the trunk fails
			// at its second digit, so only the exit code applies, leaving "49...", which is key
			// "49".
			countriesInfo.put("375",	new CountryCodeInfo ("Belarus", 					"375", 		"80", 
					new ArrayList<String>() {{ add("810");  } }));
			countriesInfo.put("376",	new CountryCodeInfo ("Andorra", 					"376", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("377",	new CountryCodeInfo ("Monaco", 						"377", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("378",	new CountryCodeInfo ("San Marino", 					"378", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("379",	new CountryCodeInfo ("Vatican City", 				"379", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// With trunk "0", "380441234567" splits into code "380" and national part "441234567".
			// Prefixing the trunk gives "0441234567" as the domestic form.
			countriesInfo.put("380",	new CountryCodeInfo ("Ukraine", 					"380", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("381",	new CountryCodeInfo ("Serbia", 						"381", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("382",	new CountryCodeInfo ("Montenegro", 					"382", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("385",	new CountryCodeInfo ("Croatia", 					"385", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("386",	new CountryCodeInfo ("Slovenia", 					"386", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("387",	new CountryCodeInfo ("Bosnia and Herzegovina", 		"387", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("389",	new CountryCodeInfo ("Macedonia", 					"389", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("39",		new CountryCodeInfo ("Italy", 						"39",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("40",		new CountryCodeInfo ("Romania", 					"40",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("41",		new CountryCodeInfo ("Switzerland", 				"41",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("420",	new CountryCodeInfo ("Czech Republic", 				"420", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("421",	new CountryCodeInfo ("Slovakia", 					"421", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("423",	new CountryCodeInfo ("Liechtenstein", 				"423", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("43",		new CountryCodeInfo ("Austria", 					"43",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("44",		new CountryCodeInfo ("United Kingdom", 				"44",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("45",		new CountryCodeInfo ("Denmark", 					"45",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("46",		new CountryCodeInfo ("Sweden", 						"46",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("47",		new CountryCodeInfo ("Norway", 						"47",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("48",		new CountryCodeInfo ("Poland", 						"48",  		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("49",		new CountryCodeInfo ("Germany", 					"49",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("500",	new CountryCodeInfo ("Falkland (Malvinas) Islands", "500", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("501",	new CountryCodeInfo ("Belize", 						"501", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("502",	new CountryCodeInfo ("Guatemala", 					"502", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("503",	new CountryCodeInfo ("El Salvador", 				"503", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("504",	new CountryCodeInfo ("Honduras", 					"504", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("505",	new CountryCodeInfo ("Nicaragua", 					"505", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("506",	new CountryCodeInfo ("Costa Rica", 					"506", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("507",	new CountryCodeInfo ("Panama", 						"507", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("508",	new CountryCodeInfo ("Saint Pierre and Miquelon", 	"508", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("509",	new CountryCodeInfo ("Haiti", 						"509", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("51",		new CountryCodeInfo ("Peru", 						"51",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			// Trunk "01" and exit "00" differ only in the second digit, like the "06" and "00"
			// pair under key "36".
			countriesInfo.put("52",		new CountryCodeInfo ("Mexico", 						"52",  		"01", 	new ArrayList<String>() {{ add("00");} }));
			// The exit code "119" starts with "1", not "0". Any test that treats a leading "0" as
			// the sign of an international number does not hold for this entry.
			countriesInfo.put("53",		new CountryCodeInfo ("Cuba", 						"53",  		"0", 
																														new ArrayList<String>() {{ add("119"); } }));
			countriesInfo.put("54",		new CountryCodeInfo ("Argentina", 					"54",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			// Five four-digit exit codes that all start "00". For "001449..." only "0014" matches,
			// leaving "49...". "00" itself is not in this list, so a number starting "0049"
			// matches none of them.
			countriesInfo.put("55",		new CountryCodeInfo ("Brazil", 						"55",  		"0", 	new ArrayList<String>() {{ add("0014");  add("0015");  add("0021");  add("0023");  add("0031"); } }));
			// None of these six exit codes starts with "0". All are four digits beginning with
			// "1", so they never overlap the trunk "0" here.
			countriesInfo.put("56",		new CountryCodeInfo ("Chile", 						"56",  		"0", 
																														new ArrayList<String>() {{ add("1230");  add("1200");  add("1220");  add("1810");  add("1690");  add("1710"); } }));
			// Exit codes of three and five digits. "00414", "00468", "00456" and "00444" begin
			// "004", which is not listed, so they never collide with "005", "007" or "009". For
			// "0044433..." only "00444" matches, leaving "33...".
			countriesInfo.put("57",		new CountryCodeInfo ("Colombia", 					"57",  		"0", 	new ArrayList<String>() {{ add("005");  add("007");  add("009");  add("00414");  add("00468");  add("00456");  add("00444"); } }));
			countriesInfo.put("58",		new CountryCodeInfo ("Venezuela", 					"58",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("590",	new CountryCodeInfo ("Guadeloupe", 					"590", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("591",	new CountryCodeInfo ("Bolivia", 					"591", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// The single exit code is "001", so a number dialed as "00..." with no following "1"
			// matches no exit code here.
			countriesInfo.put("592",	new CountryCodeInfo ("Guyana", 						"592", 		"-", 	new ArrayList<String>() {{ add("001");} }));
			countriesInfo.put("593",	new CountryCodeInfo ("Ecuador", 					"593", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("594",	new CountryCodeInfo ("French Guiana", 				"594", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("595",	new CountryCodeInfo ("Paraguay", 					"595", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("596",	new CountryCodeInfo ("Martinique", 					"596", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("597",	new CountryCodeInfo ("Suriname", 					"597", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("598",	new CountryCodeInfo ("Uruguay", 					"598", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("599",	new CountryCodeInfo ("Curacao", 					"599", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("60",		new CountryCodeInfo ("Malaysia", 					"60", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// Exit "0011" is four digits. "001133..." loses four characters, not two, and leaves
			// "33...".
			countriesInfo.put("61",		new CountryCodeInfo ("Australia", 					"61", 		"0", 	new ArrayList<String>() {{ add("0011");} }));
			// The codes are not sorted: the order is "001", "008", "007", "009", as the adds run.
			// A caller that takes get(0) as the main code gets "001".
			countriesInfo.put("62",		new CountryCodeInfo ("Indonesia", 					"62", 		"0", 
																														new ArrayList<String>() {{ add("001");  add("008");  add("007");  add("009");} }));
			countriesInfo.put("63",		new CountryCodeInfo ("Philippines", 				"63", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("64",		new CountryCodeInfo ("New Zealand", 				"64", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// No trunk prefix and two three-digit exit codes; neither starts the other, so at most
			// one of them matches a given number.
			countriesInfo.put("65",		new CountryCodeInfo ("Singapore", 					"65", 		"-", 	new ArrayList<String>() {{ add("001");  add("008"); } }));
			countriesInfo.put("66",		new CountryCodeInfo ("Thailand", 					"66", 		"0", 
																														new ArrayList<String>() {{ add("001"); } }));
			countriesInfo.put("670",	new CountryCodeInfo ("East Timor", 					"670", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// A four-digit key. Prefix searching has to go up to at least four characters to reach
			// it.
			countriesInfo.put("6723",	new CountryCodeInfo ("Norfolk Island", 				"6723", 	"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("673",	new CountryCodeInfo ("Brunei", 						"673", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("674",	new CountryCodeInfo ("Nauru", 						"674", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("675",	new CountryCodeInfo ("Papua New Guinea", 			"675", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("676",	new CountryCodeInfo ("Tonga", 						"676", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("677",	new CountryCodeInfo ("Solomon Islands", 			"677", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("678",	new CountryCodeInfo ("Vanuatu", 					"678", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("679",	new CountryCodeInfo ("Fiji", 						"679", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("680",	new CountryCodeInfo ("Palau", 						"680", 		"-", 	new ArrayList<String>() {{ add("011");} }));
			countriesInfo.put("681",	new CountryCodeInfo ("Wallis and Futuna", 			"681", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("682",	new CountryCodeInfo ("Cook Islands", 				"682", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("683",	new CountryCodeInfo ("Niue", 						"683", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// The only one-character exit code in the table. "044..." loses one character and
			// leaves "44...". A search that assumes at least two exit digits would not strip it.
			countriesInfo.put("685",	new CountryCodeInfo ("Samoa", 						"685", 		"-", 	new ArrayList<String>() {{ add("0");} }));
			countriesInfo.put("686",	new CountryCodeInfo ("Kiribati", 					"686", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("687",	new CountryCodeInfo ("New Caledonia", 				"687", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("688",	new CountryCodeInfo ("Tuvalu", 						"688", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("689",	new CountryCodeInfo ("French Polynesia", 			"689", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("690",	new CountryCodeInfo ("Tokelau", 					"690", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			// Trunk "1" and exit "011" match the entry keyed "1". Here, though, the key is three
			// digits, so the trunk is not the country code.
			countriesInfo.put("691",	new CountryCodeInfo ("Micronesia", 					"691", 		"1", 
																														new ArrayList<String>() {{ add("011"); } }));
			countriesInfo.put("692",	new CountryCodeInfo ("Marshall Islands", 			"692", 		"1", 
																														new ArrayList<String>() {{ add("011"); } }));
			// Single-digit key, so any number starting with 7 matches after one character. Trunk
			// "8" and exit "810" share the first digit. "81049..." strips "810" to leave "49...",
			// while "84991112233" matches only the trunk and leaves "4991112233".
			countriesInfo.put("7",		new CountryCodeInfo ("Russian Federation",			"7", 		"8", 	new ArrayList<String>() {{ add("810");} }));
			// Exit "010" begins with trunk "0" but is not "00". "01033..." strips to "33...", and
			// a lone "0" trunk would be removed only when no exit code matched.
			countriesInfo.put("81",		new CountryCodeInfo ("Japan", 						"81", 		"0", 							
						new ArrayList<String>() {{ add("010"); } }));
			// Two exit codes of equal length that differ only in the last digit. At most one of
			// them matches a given number.
			countriesInfo.put("82",		new CountryCodeInfo ("South Korea", 				"82", 		"0", 
						new ArrayList<String>() {{ add("001");    add("002"); } }));
			countriesInfo.put("84",		new CountryCodeInfo ("Vietnam", 					"84", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// Exit "99" has no leading "0", and there is no trunk. "9944..." strips to "44...".
			countriesInfo.put("850",	new CountryCodeInfo ("North Korea", 				"850", 		"-", 	new ArrayList<String>() {{ add("99");} }));
			countriesInfo.put("852",	new CountryCodeInfo ("Hong Kong", 					"852", 		"-", 	new ArrayList<String>() {{ add("001");} }));
			countriesInfo.put("853",	new CountryCodeInfo ("Macau", 						"853", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("855",	new CountryCodeInfo ("Cambodia", 					"855", 		"0",		new ArrayList<String>() {{ add("001");  add("007");  add("008");} }));
			countriesInfo.put("856",	new CountryCodeInfo ("Laos", 						"856", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("86",		new CountryCodeInfo ("China", 						"86",  		"0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("870",	new CountryCodeInfo ("Inmarsat Satellite", 			"870", 		"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("880",	new CountryCodeInfo ("Bangladesh", 					"880", 		"0", 	new ArrayList<String>() {{ add("00");} }));
			// This entry and the one keyed "8817" share a CountryName but are separate objects
			// with separate lists. A map from name back to code would keep only one of them.
			countriesInfo.put("8816",	new CountryCodeInfo ("Iridium Satellite", 			"8816", 	"-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("8817",	new CountryCodeInfo ("Iridium Satellite", 			"8817", 	"-", 	new ArrayList<String>() {{ add("00");} }));
			// The longest key, at five digits. A prefix search has to try lengths up to five to
			// reach it, because "8", "88", "882" and "8821" are all absent.
			countriesInfo.put("88216",		new CountryCodeInfo ("Thuraya Satellite", 		"88216", "-", 		new ArrayList<String>() {{ add("00");} }));
			// Exit "002" starts with trunk "0"; "00249..." strips to "49...".
			countriesInfo.put("886",		new CountryCodeInfo ("Taiwan", 					"886", "0", 
						new ArrayList<String>() {{ add("002"); } }));
			countriesInfo.put("90",			new CountryCodeInfo ("Turkey", 					"90", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("91",			new CountryCodeInfo ("India", 					"91", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("92",			new CountryCodeInfo ("Pakistan", 				"92", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("93",			new CountryCodeInfo ("Afghanistan", 			"93", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("94",			new CountryCodeInfo ("Sri Lanka", 				"94", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("95",			new CountryCodeInfo ("Myanmar", 				"95", "0", 		new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("960",		new CountryCodeInfo ("Maldives", 				"960", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("961",		new CountryCodeInfo ("Lebanon", 				"961", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("962",		new CountryCodeInfo ("Jordan", 					"962", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("963",		new CountryCodeInfo ("Syria", 					"963", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("964",		new CountryCodeInfo ("Iraq", 					"964", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("965",		new CountryCodeInfo ("Kuwait", 					"965", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("966",		new CountryCodeInfo ("Saudi Arabia", 			"966", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("967",		new CountryCodeInfo ("Yemen", 					"967", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("968",		new CountryCodeInfo ("Oman", 					"968", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("970",		new CountryCodeInfo ("Palestine", 				"970", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("971",		new CountryCodeInfo ("United Arab Emirates", 	"971", "0", 	new ArrayList<String>() {{ add("00");} }));
			// Five exit codes: "00" plus four three-digit codes that start "01". "01249..."
			// matches only "012" and leaves "49...".
			countriesInfo.put("972",		new CountryCodeInfo ("Israel", 					"972", "0", 	
					new ArrayList<String>() {{ add("00");   add("012");   add("013");   add("014");   add("018"); } }));
			countriesInfo.put("973",		new CountryCodeInfo ("Bahrain", 				"973", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("974",		new CountryCodeInfo ("Qatar", 					"974", "-", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("975",		new CountryCodeInfo ("Bhutan", 					"975", "-", 	new ArrayList<String>() {{ add("00");} }));
			// Exit "001" begins with trunk "0". "00133..." strips three characters and leaves
			// "33...".
			countriesInfo.put("976",		new CountryCodeInfo ("Mongolia", 				"976", "0", 	new ArrayList<String>() {{ add("001");} }));
			countriesInfo.put("977",		new CountryCodeInfo ("Nepal", 					"977", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("98",			new CountryCodeInfo ("Iran", 					"98", "0", 		new ArrayList<String>() {{ add("00");} }));
			// Trunk "8" with exit "810" recurs under keys "7", "992", "993" and "998", and "80"
			// with "810" under "375". The exit-before-trunk order matters for each of them.
			countriesInfo.put("992",		new CountryCodeInfo ("Tajikistan", 				"992", "8", 	new ArrayList<String>() {{ add("810");} }));
			countriesInfo.put("993",		new CountryCodeInfo ("Turkmenistan", 			"993", "8", 	new ArrayList<String>() {{ add("810");} }));
			countriesInfo.put("994",		new CountryCodeInfo ("Azerbaijan", 				"994", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("995",		new CountryCodeInfo ("Georgia", 				"995", "0", 	new ArrayList<String>() {{ add("00");} }));
			countriesInfo.put("996",		new CountryCodeInfo ("Kyrgyzstan", 				"996", "0", 	new ArrayList<String>() {{ add("00");} }));
			// The last put. The map is complete only once this line has run.
			countriesInfo.put("998",		new CountryCodeInfo ("Uzbekistan", 				"998", "8", 	new ArrayList<String>() {{ add("810");} }));
		};
		
		// Returns the field itself, not a copy. The CountryCodeInfo objects and their ExitCodes
		// lists are shared too, so changing an entry's fields or list changes it for every caller.
		return countriesInfo;
	}
}
