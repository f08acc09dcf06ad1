// Stand-in for TI's tool argument parser: splits option strings and command lines at blanks outside quotes.
package com.ti.common.project.core.internal.options;

import java.util.ArrayList;
import java.util.List;

public class ToolArgumentParser {

    /** The blank-separated tokens of s; quotes are kept. */
    public static String[] tokenize(String s) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[0]);
    }

    /** The arguments of a command line for Runtime.exec: its tokens without their quotes. */
    public static String[] tokenizeCommandForJavaExec(String commandLine) {
        String[] tokens = tokenize(commandLine);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].replace("\"", "");
        }
        return tokens;
    }
}
