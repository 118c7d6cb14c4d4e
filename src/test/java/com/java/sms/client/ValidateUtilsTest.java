/*
 * Starts from a map that passes ValidateUtils.validateMap and changes one entry at a time. Each
 * change must throw CustomException whose message contains a given fragment. It also checks how
 * correctCellphone and errorCellphone split a sample list of numbers.
 */
package com.java.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValidateUtilsTest {

	/**
	 * Valid base: a 32-character password, two 32-character receiver ids joined by ';', and
	 * non-empty content.
	 */
	private static Map<String, String> goodMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", "11111111111111111111111111111111");
		map.put("receives", "4028814d3878f1e90138794976a0000e;4028814d3878f1e90138794976a0000f");
		map.put("content", "内容");
		return map;
	}

	@Test
	public void goodImmediateAndScheduledMapsPass() throws Exception {
		assertTrue(ValidateUtils.validateMap(goodMap()));
		Map<String, String> scheduled = goodMap();
		// A cycle together with a well-formed sendTime must pass.
		scheduled.put("cycle", "2");
		scheduled.put("sendTime", "2026-12-18 08:30:05");
		assertTrue(ValidateUtils.validateMap(scheduled));
	}

	@Test
	public void eachRuleRejects() {
		assertRejected("password", "", "密码不能为空");
		// 31 characters, one short of the valid password.
		assertRejected("password", "1111111111111111111111111111111", "密码格式不对");
		// Only the bad id is listed in the message, inside brackets; the valid first id is not.
		assertRejected("receives", "4028814d3878f1e90138794976a0000e;abc", "存在错误的接收者：[abc]");
		assertRejected("content", "", "发送短信的内容不能为空");
		assertRejected("cycle", "5", "循环cycle只能为");
		// 周期发送缺少或写错 sendTime
		assertRejected("cycle", "1", "不匹配");
		Map<String, String> map = goodMap();
		map.put("sendTime", "2026-12-18");
		map.put("cycle", "0");
		// A date without the time part does not match the expected format.
		assertRejected(map, "不匹配");
	}

	private static void assertRejected(String key, String value, String message) {
		Map<String, String> map = goodMap();
		map.put(key, value);
		assertRejected(map, message);
	}

	private static void assertRejected(Map<String, String> map, String message) {
		try {
			ValidateUtils.validateMap(map);
			// fail throws AssertionError, which the CustomException catch does not take, so an
			// accepted map fails the test.
			fail("应当拒绝：" + map);
		} catch (CustomException e) {
			// contains() lets a fragment match, and the actual message is shown if it does not.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void cellphonesAreSortedByThePattern() {
		// Expected results: 130, 159 and 185 numbers are accepted; 154 and 181 numbers, 10 or 12
		// digits, and letters are rejected. The duplicate 13012345678 appears twice in the
		// accepted list, in input order.
		String[] cellphones = { "13012345678", "15412345678", "15912345678", "18112345678", "18512345678",
				"1301234567", "130123456789", "aaaa", "13012345678" };
		assertEquals(Arrays.asList("13012345678", "15912345678", "18512345678", "13012345678"),
				ValidateUtils.correctCellphone(cellphones));
		assertEquals(Arrays.asList("15412345678", "18112345678", "1301234567", "130123456789", "aaaa"),
				ValidateUtils.errorCellphone(cellphones));
	}
}
