package com.pelnotra.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utils for simple handling of java objects.
 */
public class JavaUtilities {

    /**
     * Simple StringJoiner replacement, which joins a collection of Strings that should be added together by a defined delimiter.
     */
    public static class StringJoiner {

        private final String delimiter;

        public StringJoiner(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * @param elements the list which should be joined together
         * @return elements in list joined together by the delimiter of this instance
         */
        public String join(List<String> elements) {
            // Null and empty lists both give "".
            if (elements == null || elements.isEmpty()) {
                return "";
            }

            StringBuilder builder = new StringBuilder();

            for (String element : elements) {

                // The delimiter is placed by checking builder length, so leading empty elements
                // add nothing. With ",", ["", "a"] gives "a" while ["a", "", "b"] gives "a,,b".
                if (builder.length() != 0) {
                    builder.append(delimiter);
                }

                builder.append(element);
            }
            return builder.toString();
        }
    }

    /**
     * Splits a String into multiple parts, by the defined delimiter.
     * Additional properties can be set. For each property of TRUE the handling will be more complex.
     */
    public static class StringSplitter {

        private final String delimiter;
        /**
         * Both flags default to off. withTrim and withUniqueHandling change this instance and
         * return it for chaining.
         */
        private boolean trim = false;
        private boolean uniqueHandling = false;

        public StringSplitter(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * @return a StringSplitter which trims each part of the by it's original String splitted list.
         */
        public StringSplitter withTrim() {
            this.trim = true;
            return this;
        }

        /**
         * @return a StringSplitter which adds each distinct pattern of the by it's original String splitted list only once.
         */
        public StringSplitter withUniqueHandling() {
            this.uniqueHandling = true;
            return this;
        }

        /**
         * @param elements the String, which should be splitted by the by
         * the constructor defined delimiter.
         * @return a list of Strings, which has been splitted apart.
         */
        public List<String> split(String elements) {
            if (elements == null || elements.isEmpty()) {
                return Collections.emptyList();
            }

            List<String> list = new ArrayList<>();
            // The delimiter is a regular expression, so "." or "|" must be escaped. String.split
            // also drops trailing empty parts.
            for (String element : elements.split(delimiter)) {

                String elementForAdding = trim ? element.trim() : element;

                // Uniqueness is checked on the trimmed value. For example, " a , b ,a" split on
                // "," with both options gives [a, b].
                if (uniqueHandling && list.contains(elementForAdding)) {
                    continue;
                }

                // Empty parts, including those emptied by trimming, are never added.
                if (!elementForAdding.isEmpty()) {
                    list.add(elementForAdding);
                }
            }
            return list;
        }
    }
}
