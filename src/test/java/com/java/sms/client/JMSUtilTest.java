/*
 * Tests JMSUtil against one embedded broker, started before JMSUtil is first loaded. A
 * platform-side session is shared by all tests. The tests check that Client.main sends exactly
 * five MapMessages, that an invalid map throws before anything reaches the queue, and that
 * receiveMessage returns the message entries. They also check that each listener sees only its own
 * receive_ queue and that a null processor is rejected. Separate passwords keep the tests' queues
 * apart.
 */
package com.java.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JMSUtilTest {

	/**
	 * The three passwords differ only in their last character and each stays 32 long: P1 serves
	 * sending and a listener, P2 receiveMessage and P3 a second listener.
	 */
	private static final String P1 = "11111111111111111111111111111111";
	private static final String P2 = "11111111111111111111111111111112";
	private static final String P3 = "11111111111111111111111111111113";

	private static BrokerService broker;
	private static Session session;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = TestBroker.start();	// 先于 JMSUtil 加载
		session = TestBroker.session();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test(timeout = 30000)
	public void clientSendsFiveMapMessages() throws Exception {
		MessageConsumer consumer = session.createConsumer(session.createQueue("send_" + P1));
		Client.main(new String[0]);
		// Each of the five messages must arrive within 5 s and carry the password, receiver id and
		// content that Client.main sends.
		for (int i = 0; i < 5; i++) {
			MapMessage mm = (MapMessage) consumer.receive(5000);
			assertEquals(P1, mm.getString("password"));
			assertEquals("4028814d3878f1e90138794976a0000e", mm.getString("receives"));
			assertEquals("测试_ _ _方法", mm.getString("content"));
		}
		// No sixth message within 500 ms shows exactly five were sent.
		assertNull(consumer.receive(500));
	}

	@Test
	public void invalidMapIsNotSent() throws Exception {
		String shortPassword = P1.substring(1);
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", shortPassword);
		map.put("receives", "4028814d3878f1e90138794976a0000e");
		map.put("content", "内容");
		try {
			JMSUtil.sendMessage(map);
			throw new AssertionError("应当抛出 CustomException");
		} catch (CustomException e) {
			// The 31-character password would give the queue send_<31 ones>; it must stay empty.
			assertNull(session.createConsumer(session.createQueue("send_" + shortPassword)).receive(500));
		}
	}

	@Test(timeout = 30000)
	public void receiveMessageReturnsTheEntries() throws Exception {
		TestBroker.sendContent(session, "receive_" + P2, "你好");
		// toString gives "{content=你好}" because the message holds one entry.
		assertEquals("{content=你好}", JMSUtil.receiveMessage(P2).toString());
	}

	@Test(timeout = 30000)
	public void eachListenerGetsOnlyItsOwnQueue() throws Exception {
		BlockingQueue<String> got1 = listen(P1);
		BlockingQueue<String> got3 = listen(P3);
		TestBroker.sendContent(session, "receive_" + P1, "一");
		TestBroker.sendContent(session, "receive_" + P3, "三");
		// take() blocks until delivery; the 30 s test timeout bounds it.
		assertEquals("{content=一}", got1.take());
		assertEquals("{content=三}", got3.take());
		// got1 waits 500 ms for a stray message; by then got3 has had the same time, so 1 ms is
		// enough for it.
		assertNull(got1.poll(500, TimeUnit.MILLISECONDS));
		assertNull(got3.poll(1, TimeUnit.MILLISECONDS));
	}

	@Test(expected = CustomException.class)
	public void listenerNeedsAProcessor() throws Exception {
		// A null processor must be rejected with CustomException.
		JMSUtil.receiveMessageListener(P1, null);
	}

	/**
	 * Registers a listener for the password and returns a queue filled with the toString of each
	 * map the processor receives.
	 */
	private static BlockingQueue<String> listen(String password) throws CustomException {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		JMSUtil.receiveMessageListener(password, new MessageProcess() {
			@Override
			public void execute(Map<String, String> messageMap) {
				got.add(messageMap.toString());
			}
		});
		return got;
	}
}
