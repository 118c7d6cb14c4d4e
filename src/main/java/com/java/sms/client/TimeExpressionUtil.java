package com.java.sms.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 定时发送的时间表达式（秒 分 时 日 月 周 [年]）
 */
public final class TimeExpressionUtil {

	private TimeExpressionUtil(){}

	/**
	 * 根据循环类型和发送时间生成时间表达式
	 *
	 * @param cycle	循环类型：0 一次，1 每天，2 每周，3 每月，4 每年
	 * @param sendTime	发送时间，格式 yyyy-MM-dd HH:mm:ss
	 * @return	时间表达式，发送时间为空或循环类型不对时返回 null
	 * @throws ParseException	发送时间格式不对
	 */
	public static String generatorTimeExpression(int cycle, String sendTime) throws ParseException {
		if (sendTime == null || "".equals(sendTime)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setLenient(false);
		Calendar c = Calendar.getInstance();
		c.setTime(format.parse(sendTime));
		String time = c.get(Calendar.SECOND) + " " + c.get(Calendar.MINUTE) + " " + c.get(Calendar.HOUR_OF_DAY);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		switch (cycle) {
		case 0:		// 一次
			return time + " " + day + " " + month + " ? " + c.get(Calendar.YEAR);
		case 1:		// 每天
			return time + " * * ?";
		case 2:		// 每周
			return time + " ? * " + c.get(Calendar.DAY_OF_WEEK);
		case 3:		// 每月
			return time + " " + day + " * ?";
		case 4:		// 每年
			return time + " " + day + " " + month + " ?";
		default:
			return null;
		}
	}
}
