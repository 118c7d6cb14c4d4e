/*
 * Checks the expression for each of the five cycles at one fixed time. It also checks for null on
 * empty or null sendTime and on an unknown cycle, and for ParseException on an out-of-range month.
 */
package com.java.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;

import org.junit.Test;

public class TimeExpressionUtilTest {

	/**
	 * Traced: second 5, minute 30, hour 8, day 18, month 12 (Calendar month 11 plus 1).
	 * Calendar.DAY_OF_WEEK counts Sunday as 1, so Friday gives 6 in "? * 6".
	 */
	private static final String TIME = "2026-12-18 08:30:05";	// 星期五

	@Test
	public void expressionForEachCycle() throws Exception {
		assertEquals("5 30 8 18 12 ? 2026", TimeExpressionUtil.generatorTimeExpression(0, TIME));
		assertEquals("5 30 8 * * ?", TimeExpressionUtil.generatorTimeExpression(1, TIME));
		assertEquals("5 30 8 ? * 6", TimeExpressionUtil.generatorTimeExpression(2, TIME));
		assertEquals("5 30 8 18 * ?", TimeExpressionUtil.generatorTimeExpression(3, TIME));
		assertEquals("5 30 8 18 12 ?", TimeExpressionUtil.generatorTimeExpression(4, TIME));
	}

	@Test
	public void nullForEmptySendTimeOrUnknownCycle() throws Exception {
		// The empty and null checks come before parsing, so these return null instead of throwing.
		assertNull(TimeExpressionUtil.generatorTimeExpression(0, ""));
		assertNull(TimeExpressionUtil.generatorTimeExpression(0, null));
		// Cycle 5 still parses the time, then falls to default and gets null.
		assertNull(TimeExpressionUtil.generatorTimeExpression(5, TIME));
	}

	@Test(expected = ParseException.class)
	public void sendTimeOutOfRangeDoesNotParse() throws Exception {
		// With lenient parsing off, month 13 throws instead of rolling over to January of the next
		// year.
		TimeExpressionUtil.generatorTimeExpression(0, "2026-13-01 00:00:00");
	}
}
