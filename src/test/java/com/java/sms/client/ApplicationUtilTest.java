/*
 * Tests ApplicationUtil against an embedded broker that answers the way the platform does. A
 * listener on send_<P> reads each request's text as a method name and replies on <method>_<P> with
 * an ObjectMessage. The reply is PERSONS for "personList" and TEMPLATES for anything else. The two
 * lookup tests expect the client calls to return lists equal to these. Two more tests check that
 * the class initializes when the context class loader cannot see smsconfig.properties, and that a
 * password of the wrong length throws CustomException with nothing sent. PERSONS and the broker
 * are set up once in startPlatform and shared by every test.
 */
package com.java.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationUtilTest {

	/**
	 * 32 characters long; the length test drops the first character to get 31.
	 */
	private static final String P = "11111111111111111111111111111111";
	/**
	 * Filled once in startPlatform; assertEquals compares it entry by entry with the list the
	 * client gets back, so the reply must carry the same id and name.
	 */
	private static final ArrayList<HashMap<String, String>> PERSONS = new ArrayList<HashMap<String, String>>();
	private static final ArrayList<String> TEMPLATES = new ArrayList<String>(Arrays.asList("模板一", "模板二"));

	private static BrokerService broker;

	@BeforeClass
	public static void startPlatform() throws Exception {
		HashMap<String, String> person = new HashMap<String, String>();
		person.put("id", "4028814d3878f1e90138794976a0000e");
		person.put("name", "张三");
		PERSONS.add(person);
		// The broker must be running before TestBroker.session() connects to it.
		broker = TestBroker.start();
		// 像短信平台一样应答：读 send_ 上的方法名，在 方法名_密码 队列上回复列表
		final Session session = TestBroker.session();
		// A producer with no fixed destination, so each send can name its own reply queue.
		final MessageProducer producer = session.createProducer(null);
		session.createConsumer(session.createQueue("send_" + P)).setMessageListener(new MessageListener() {
			@Override
			public void onMessage(Message msg) {
				try {
					String method = ((TextMessage) msg).getText();
					// Any method name other than "personList" gets the templates, so this test
					// need not know the exact text getSMSTemplate sends.
					ArrayList<?> list = "personList".equals(method) ? PERSONS : TEMPLATES;
					// For example, the request "personList" is answered on
					// "personList_11111111111111111111111111111111".
					producer.send(session.createQueue(method + "_" + P), session.createObjectMessage(list));
				} catch (JMSException e) {
					// A failed reply is only printed here, so the test waiting for it sees no
					// reply rather than this exception.
					e.printStackTrace();
				}
			}
		});
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		broker.stop();
	}

	/**
	 * The timeout bounds the test if the reply never arrives.
	 */
	@Test(timeout = 30000)
	public void getPersonListReturnsTheAddressBook() throws Exception {
		assertEquals(PERSONS, ApplicationUtil.getPersonList(P));
	}

	@Test(timeout = 30000)
	public void getSMSTemplateReturnsTheTemplates() throws Exception {
		assertEquals(TEMPLATES, ApplicationUtil.getSMSTemplate(P));
	}

	@Test
	public void loadsWithoutTheSettingsFile() throws Exception {
		// 在新的类加载器中初始化 ApplicationUtil，上下文类加载器找不到 smsconfig.properties
		ArrayList<URL> urls = new ArrayList<URL>();
		// Each class path entry becomes a URL, so a second loader can define ApplicationUtil again
		// on its own.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		// The parent is the platform loader, not the application loader, so ApplicationUtil comes
		// from `fresh` and its static initializer runs again instead of reusing the class that is
		// already initialized.
		ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// A loader with a null parent and no resources of its own delegates lookups only to the
		// bootstrap loader, which cannot find smsconfig.properties.
		Thread.currentThread().setContextClassLoader(new ClassLoader(null) {});
		try {
			// initialize=true runs the static initializer; the test passes only if that throws
			// nothing.
			Class.forName(ApplicationUtil.class.getName(), true, fresh);
		} finally {
			// Restores the old loader so later tests on this thread are not affected.
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void wrongPasswordLengthIsRejectedBeforeSending() throws Exception {
		String shortPassword = P.substring(1);
		try {
			ApplicationUtil.getPersonList(shortPassword);
			throw new AssertionError("应当抛出 CustomException");
		} catch (CustomException e) {
			Session session = TestBroker.session();
			// Nothing arriving on send_ within 500 ms shows the request was rejected before it was
			// sent.
			assertNull(session.createConsumer(session.createQueue("send_" + shortPassword)).receive(500));
		}
	}
}
