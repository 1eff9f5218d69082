/*
 * Holds a feature's trimmed name and version, parsing the version into a number when the object is
 * built so that compatibility checks compare versions numerically.
 */
package com.pelnotra.lismo3_0.internal;

import java.util.Objects;

/**
 * Feature that should handle the complex checks and comparisons of the identifiers.
 */
public class Feature {

	private final String name;
	private final String version;
	private double versionNumber;

	public Feature(String name, String version) {
		this.name = name.trim();
		if (this.name.isEmpty()) {
			throw new IllegalArgumentException("No feature name provided.");
		}

		this.version = version.trim();
		// Parsing here makes a malformed or over-long version fail the constructor rather than a
		// later check.
		versionNumber = parseVersion(this.version);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public boolean isCompatible(String name, String minimalVersion) {
		// A null minimum matches any version; "2.5" satisfies "2.10", since 2.5 >= 2.1.
		return Objects.equals(name, this.name) && (minimalVersion == null || versionNumber >= parseVersion(minimalVersion));
	}

	private double parseVersion(String versionText) {
		double result = 0;
		// Only the trimmed length is limited.
		if (versionText.trim().length() > 10) {
			throw new IllegalArgumentException("Illegal version format. Not more than 10 characters are allowed.");
		}
		try {
			result = Double.valueOf(versionText);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Illegal version format. Format must be like 1.0, 2.5, ...", nfe);
		}
		return result;
	}
}
