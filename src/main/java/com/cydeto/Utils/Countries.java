/*
 * Builds a sorted, de-duplicated list of English country names from the available locales,
 * skipping locales that have no country.
 */
package com.cydeto.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Countries {

	ArrayList<String> countries;

	public Countries() {
		Locale[] locales = Locale.getAvailableLocales();
		countries = new ArrayList<String>();

		for (Locale locale : locales) {
			String country = locale.getDisplayCountry(Locale.ENGLISH);
			if (country.trim().length() > 0 && !countries.contains(country)) {
				countries.add(country);
			}
		}

		Collections.sort(countries);

	}

	public ArrayList<String> getCountries() {
		// Each call inserts another "Country" entry at index 0 of the same list it returns.
		countries.add(0, "Country");
		return countries;
	}

}
