package com.pelnotra.license;

import java.util.Objects;

/**
 * Compares tool versions that follow the regexp independently to a MAJOR.MINOR.MICRO.QUALIFIER pattern.
 *
 */
public class ToolVersion implements Comparable<ToolVersion> {
    /**
     * Needs two dots. Group 1 is the shortest prefix, so "MXAM [4.10.2]" gives "MXAM [", 4, 10 and
     * 2. Number groups may be empty.
     */
    private static final String REGEXP = "(.*?)(\\d*)\\.(\\d*)\\.(\\d*).*";
    private final String stringRepresentation;
    private String toolName;
    private String major;
    private String minor;
    private String micro;

    public ToolVersion(String string) {
        this.stringRepresentation = string;
        parseNumbers();
    }

    /**
     * Find first numbers in version entry
     */
    private void parseNumbers() {
        // Without a match the fields stay null, and comparisons fall back to the whole string.
        if (stringRepresentation.matches(REGEXP)) {
            try {
                this.toolName = stringRepresentation.replaceAll(REGEXP, "$1");
                this.major = stringRepresentation.replaceAll(REGEXP, "$2");
                this.minor = stringRepresentation.replaceAll(REGEXP, "$3");
                this.micro = stringRepresentation.replaceAll(REGEXP, "$4");
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    @Override
    public int hashCode() {
        // Agrees with equals: versions of one tool with the same numbers are equal whatever their
        // text, and any other version only to the same text.
        try {
            return Objects.hash(toolName, Integer.parseInt(major), Integer.parseInt(minor), Integer.parseInt(micro));
        } catch (NumberFormatException nfe) {
            return Objects.hash(stringRepresentation);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ToolVersion)) {
            return false;
        }
        return this.compareTo((ToolVersion) obj) == 0;
    }

    @Override
    public int compareTo(ToolVersion o) {
        if (o == null) {
            return 1;
        }
        if (this.major == null || this.minor == null || this.micro == null) {
            return compareStrings(o.stringRepresentation);
        }
        // Versions of different tools, and numbers that are empty or unparsable, are ordered by
        // plain string comparison instead.
        if (!this.toolName.equals(o.toolName)) {
            return this.compareStrings(o.stringRepresentation);
        }
        try {
            // Numeric comparison ranks 4.10.2 above 4.9.5, whereas string order would not.
            int compare = this.getCompare(this.major, o.major);
            if (compare == 0) {
                compare = this.getCompare(this.minor, o.minor);
            }
            if (compare == 0) {
                compare = this.getCompare(this.micro, o.micro);
            }
            return compare;
        } catch (NumberFormatException nfe) {
            return compareStrings(o.stringRepresentation);
        }
    }

    private int compareStrings(String otherString) {
        // The result is reduced to -1, 0 or 1.
        int compareValue = this.stringRepresentation.compareTo(otherString);
        if (compareValue == 0) {
            return 0;
        }
        return compareValue < 0 ? -1 : 1;
    }

    /**
     * Compares two numbers.
     *
     * @param x first number
     * @param y second number
     * @return -1 if x lower than y, 0 if both are equal and 1 if x is higher than y.
     * @throws NumberFormatException if one number could not be parsed
     */
    private int getCompare(String x, String y) throws NumberFormatException {
        Integer xNum = Integer.parseInt(x);
        Integer yNum = Integer.parseInt(y);
        return xNum.compareTo(yNum);
    }
}
