/*
 * Checks the string output of PriceFormatter: fixed formats pad to eight or two decimals, the
 * up-to-eight format rounds and drops trailing zeros, percent takes a fraction, the value format
 * multiplies an amount by its currency's rate, and the time helpers reformat or keep their input.
 */
package com.fenvavel.util;

import static org.junit.Assert.assertEquals;

import com.fenvavel.bb.api.model.Rate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class PriceFormatterTest {

    @Test
    public void fixedFormatsKeepZerosAndFreeFormatsDropThem() {
        assertEquals("1.50000000", PriceFormatter.formatFixedEight("1.5"));
        assertEquals("0.00000001", PriceFormatter.formatFixedEight(0.00000001));
        assertEquals("1.5", PriceFormatter.formatUpToEight(1.50000000));
        // The ninth decimal rounds the eighth up: 0.123456789 becomes 0.12345679.
        assertEquals("0.12345679", PriceFormatter.formatUpToEight(0.123456789));
        assertEquals("3.10", PriceFormatter.formatFixedTwo("3.1"));
    }

    @Test
    public void percentTakesAFraction() {
        assertEquals("12.34", PriceFormatter.formatPercent(0.1234));
        // A whole result keeps no decimals: −0.25 gives −25.
        assertEquals("-25", PriceFormatter.formatPercent(-0.25));
    }

    @Test
    public void cnyValueUsesTheQuoteCurrencyRateAndZeroForOthers() {
        Rate rate = new Rate();
        rate.btc = "45000";
        rate.eth = "1500";
        rate.usdt = "7";
        // 0.1 × 45000 = 4500.00, two decimals behind the same sign in each case.
        assertEquals("\uffe54500.00", PriceFormatter.formatCnyValue(rate, "BTC", "0.1"));
        assertEquals("\uffe53.00", PriceFormatter.formatCnyValue(rate, "ETH", "0.002"));
        assertEquals("\uffe514.00", PriceFormatter.formatCnyValue(rate, "USDT", "2"));
        // A currency with no rate field gives zero.
        assertEquals("\uffe50.00", PriceFormatter.formatCnyValue(rate, "LTC", "2"));
    }

    @Test
    public void isoTimesAreReformattedAndUnparsableOnesKept() {
        // Date takes milliseconds and formatUnixTime takes seconds, hence the factor of 1000
        // between the two literals.
        Date date = new Date(1714566896000L);
        String iso = PriceFormatter.formatUnixTime(1714566896);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(date), PriceFormatter.toDateTime(iso));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(date), PriceFormatter.toTime(iso));
        // Input that cannot be parsed comes back unchanged.
        assertEquals("yesterday", PriceFormatter.toDateTime("yesterday"));
    }
}
