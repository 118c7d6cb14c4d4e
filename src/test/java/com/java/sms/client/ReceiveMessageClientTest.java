/*
 * Runs ReceiveMessageClient.main once and passes only if it throws CustomException.
 */
package com.java.sms.client;

import org.junit.Test;

/**
 * 没有代理时（本类在自己的 JVM 中运行，不启动代理）注册监听必须报错
 */
public class ReceiveMessageClientTest {

	@Test(expected = CustomException.class)
	public void listenerFailsWhenTheBrokerIsAway() throws Exception {
		ReceiveMessageClient.main(new String[0]);
	}
}
