package com.java.sms.client;

import java.util.Map;

/**
 * The map passed to execute is cleared as soon as it returns, so entries must be copied to be
 * kept.
 */
public abstract class MessageProcess {

	/**
	 * 消息处理器
	 * @param messageMap	消息
	 */
	public abstract void execute(Map<String,String> messageMap);
	
}
