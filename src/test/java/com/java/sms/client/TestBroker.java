/*
 * Shared helpers for the tests. start() brings up an embedded, non-persistent broker at URL and
 * returns once it is running. session() opens a started, auto-acknowledge connection that plays
 * the platform's side. sendContent puts a one-entry MapMessage on a named queue. session()
 * connects to URL, so it only works after start().
 */
package com.java.sms.client;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * 测试用的内嵌 ActiveMQ，地址与 smsconfig.properties 相同
 */
final class TestBroker {

	static final String URL = "tcp://localhost:61616";

	private TestBroker(){}

	/** 启动不持久化、无 JMX 的内嵌代理 */
	static BrokerService start() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(URL);
		broker.start();
		// Waits for startup so callers can connect right after this returns.
		broker.waitUntilStarted();
		return broker;
	}

	/** 测试一方（短信平台）的会话 */
	static Session session() throws JMSException {
		Connection conn = new ActiveMQConnectionFactory(URL).createConnection();
		// A connection delivers nothing to consumers until it is started.
		conn.start();
		return conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/** 在队列上放一条只有 content 的 MapMessage */
	static void sendContent(Session session, String queue, String content) throws JMSException {
		MapMessage mm = session.createMapMessage();
		mm.setString("content", content);
		session.createProducer(session.createQueue(queue)).send(mm);
	}
}
