/*
 * Drives JMSThreadUtil through broker outages. A listener is registered while no broker runs; the
 * broker is then started, and the test expects a reply on receive_<P> to reach the processor
 * within 15 seconds. It also checks that sendMessage puts a MapMessage on send_<P>. Then it stops
 * the broker, registers again, restarts the broker and expects the second reply.
 */
package com.java.sms.client;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Test;

public class JMSThreadUtilTest {

	private static final String P = "11111111111111111111111111111111";

	private BrokerService broker;

	@After
	public void stopBroker() throws Exception {
		broker.stop();
	}

	@Test(timeout = 60000)
	public void listenerIsRegisteredAgainOnceTheBrokerIsUp() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		MessageProcess processor = new MessageProcess() {
			@Override
			public void execute(Map<String, String> messageMap) {
				// Maps are recorded as toString text; "{content=回复}" matches because the sent
				// message has one entry.
				got.add(messageMap.toString());
			}
		};
		// 代理还没有启动：类加载和这次监听都连接失败
		JMSThreadUtil.receiveMessageListener(P, processor);
		broker = TestBroker.start();
		Session session = TestBroker.session();
		TestBroker.sendContent(session, "receive_" + P, "回复");
		// smsconfig.properties 中 time=10 秒，另加余量
		assertEquals("{content=回复}", got.poll(15, TimeUnit.SECONDS));

		MessageConsumer consumer = session.createConsumer(session.createQueue("send_" + P));
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", P);
		map.put("receives", "4028814d3878f1e90138794976a0000e");
		map.put("content", "内容");
		JMSThreadUtil.sendMessage(map);
		// Waits up to 5 s for the request and checks that its content made it through.
		assertEquals("内容", ((MapMessage) consumer.receive(5000)).getString("content"));

		// 代理中途停止时注册监听：断开的连接被丢弃，代理回来后定时线程重新监听
		broker.stop();
		Thread.sleep(1000);
		JMSThreadUtil.receiveMessageListener(P, processor);
		broker = TestBroker.start();
		TestBroker.sendContent(TestBroker.session(), "receive_" + P, "再次回复");
		// The same processor must receive the reply sent after the restart.
		assertEquals("{content=再次回复}", got.poll(15, TimeUnit.SECONDS));
	}
}
