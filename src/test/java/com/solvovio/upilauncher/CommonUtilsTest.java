/*
 * Runs CommonUtils.retrieveLinks on SMS texts to check three things: links come back in the order
 * they appear, each link ends at whitespace such as a space or newline, and a text with no link
 * gives an empty list.
 */
package com.solvovio.upilauncher;

import com.solvovio.upilauncher.Utils.CommonUtils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommonUtilsTest {

    @Test
    public void retrieveLinksFindsEveryLinkInOrderWithItsWholeQuery() {
        assertEquals(Arrays.asList("upi://pay?pa=shop@upi&pn=Shop&am=10.00", "https://shop.in/bill"),
                CommonUtils.retrieveLinks("Pay upi://pay?pa=shop@upi&pn=Shop&am=10.00 or see https://shop.in/bill"));
        assertEquals(Arrays.asList("upi://pay?pa=a@upi", "upi://pay?pa=b@upi"),
                CommonUtils.retrieveLinks("upi://pay?pa=a@upi\nthen upi://pay?pa=b@upi"));
        // A UPI address alone, like "shop@upi", has no scheme followed by "://", so nothing
        // matches.
        assertTrue(CommonUtils.retrieveLinks("No link: pay shop@upi by 5 pm").isEmpty());
    }
}
