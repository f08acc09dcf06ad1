// Stand-in for TI's version type: dotted numbers with an optional qualifier (e.g. 21.6.1.LTS); a tool version
// carries its tool chain, written as a prefix (TICLANG_2.1.3.LTS, GNU_9.2.1; TI versions have none).
package com.ti.common.project.core;

import com.ti.common.core.ICommonTypes.ToolChain;

import java.util.ArrayList;
import java.util.List;

public class Version implements Comparable<Version> {

    public static final Version ZERO = new Version(null, new int[] { 0 }, "", "0");

    public final ToolChain toolChain;
    private final int[] numbers;
    private final String qualifier;
    private final String text;

    private Version(ToolChain toolChain, int[] numbers, String qualifier, String text) {
        this.toolChain = toolChain;
        this.numbers = numbers;
        this.qualifier = qualifier;
        this.text = text;
    }

    /** The version of the given tool chain that s names, or null if s is null or no version. */
    public static Version parse(String s) {
        if (s == null) {
            return null;
        }
        ToolChain toolChain = null;
        int i_ = s.indexOf('_');
        if (i_ > 0 && ToolChain.fromString(s.substring(0, i_)) != null) {
            toolChain = ToolChain.fromString(s.substring(0, i_));
            s = s.substring(i_ + 1);
        }
        List<Integer> numbers = new ArrayList<Integer>();
        String[] parts = s.trim().split("\\.");
        int i = 0;
        for (; i < parts.length && parts[i].matches("\\d+"); i++) {
            numbers.add(Integer.valueOf(parts[i]));
        }
        if (numbers.isEmpty()) {
            return null;
        }
        StringBuilder qualifier = new StringBuilder();
        for (; i < parts.length; i++) {
            qualifier.append(qualifier.length() > 0 ? "." : "").append(parts[i]);
        }
        return new Version(toolChain, numbers.stream().mapToInt(Integer::intValue).toArray(), qualifier.toString(), s.trim());
    }

    /** This version as a version of the given tool chain. */
    public Version withToolChain(ToolChain toolChain) {
        return new Version(toolChain, numbers, qualifier, text);
    }

    /** Whether the numbers are the same (missing ones count as 0) and the qualifiers too, where both have one. */
    public boolean isEquivalentTo(Version v) {
        return compareNumbers(v) == 0 && (qualifier.isEmpty() || v.qualifier.isEmpty() || qualifier.equalsIgnoreCase(v.qualifier));
    }

    private int compareNumbers(Version v) {
        for (int i = 0; i < Math.max(numbers.length, v.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < v.numbers.length ? v.numbers[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Version v) {
        int c = compareNumbers(v);
        return c != 0 ? c : qualifier.compareTo(v.qualifier);
    }

    public String toDisplayString() {
        return toDisplayString(false);
    }

    /** With full, the tool chain's name and a 'v' come first (TI v21.6.1.LTS). */
    public String toDisplayString(boolean full) {
        return full && toolChain != null ? toolChain + " v" + text : text;
    }

    @Override
    public String toString() {
        return (toolChain != null && toolChain != ToolChain.TI ? toolChain + "_" : "") + toDisplayString(false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && toString().equals(o.toString()) && toolChain == ((Version) o).toolChain;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
