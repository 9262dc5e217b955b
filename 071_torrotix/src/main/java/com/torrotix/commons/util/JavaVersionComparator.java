/*
 * Orders version strings by splitting each at '.', '_', '+' or '-' and comparing the pieces
 * pairwise, by value when both are digits and as text otherwise.
 */
package com.torrotix.commons.util;

import java.util.Comparator;

/**
 * Orders Java version strings ("1.8.0_292", "11.0.2", "17") part by part, numbers by value.
 */
public class JavaVersionComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        String[] pa = a.split("[._+-]");
        String[] pb = b.split("[._+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing piece counts as "0", so "17" and "17.0.0" compare equal.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                // Numeric pieces compare by value: "1.8.0_292" against "11.0.2" stops at the first
                // piece, where 1 < 11.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            }
            else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
