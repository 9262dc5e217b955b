/*
 * PrintStream that counts printed lines and, before a line containing the job submitting banner,
 * pads with blank lines so the banner starts on a page: the first page holds 999 lines, later
 * pages 1000.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.lang3.StringUtils;

public class Interceptor extends PrintStream {

    private int lineCount;
    private final static String NEW_LINE = "\n";
    private final static int MAX_LINE_COUNT_FOR_FIRST_PAGE = 999;
    private final static int MAX_LINE_COUNT_FOR_LATER_PAGES = 1000;

    public Interceptor(OutputStream out, int lineCount) {
        super(out, true);
        this.lineCount = lineCount;
    }

    @Override
    public void print(String s) {
        super.print(s);
    }

    @Override
    public void println(String s) {
        if (s == null)
            s = "";
        // A multi-line string adds its newline count and is never padded, even if it contains the
        // banner.
        if (s.contains(NEW_LINE)) {
            lineCount = lineCount + StringUtils.countMatches(s, NEW_LINE);
        } else if (s.contains(JobConstants.SUBMITTING_STRING)) {
            int noOfNewLinesToBeAdded;
            if (lineCount <= MAX_LINE_COUNT_FOR_FIRST_PAGE) {
                noOfNewLinesToBeAdded = MAX_LINE_COUNT_FOR_FIRST_PAGE
                        - lineCount;
            } else {
                // For lineCount 1500: (1000 - 501 % 1000) % 1000 = 499, reaching 1999; the outer
                // modulo makes an exact boundary such as 1999 add 0, not 1000.
                noOfNewLinesToBeAdded = (MAX_LINE_COUNT_FOR_LATER_PAGES - (lineCount - MAX_LINE_COUNT_FOR_FIRST_PAGE) % MAX_LINE_COUNT_FOR_LATER_PAGES)
                        % MAX_LINE_COUNT_FOR_LATER_PAGES;
            }
            lineCount = lineCount + noOfNewLinesToBeAdded;
            String newLines = StringUtils.repeat(NEW_LINE, noOfNewLinesToBeAdded);
            System.out.print(newLines);
        }
        lineCount++;
        super.println(s);
    }

}
