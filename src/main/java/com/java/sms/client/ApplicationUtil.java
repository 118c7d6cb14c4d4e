/*
 * Fetches the contact list or the SMS templates from the messaging server as a request and reply
 * over ActiveMQ queues. getPersonList and getSMSTemplate pass a method name to callMethod, which
 * checks the password and has sendTextMessage put that name as a text message on the password's
 * send queue. It then waits briefly and has receiveObjMessage block for the serialized List reply
 * on a queue named after the method and the password. Both steps share the static sendConn, which
 * initConn opens lazily and receiveObjMessage closes when it finishes.
 */
package com.java.sms.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ApplicationUtil {
	
	private static Connection sendConn;
	/**
	 * Settings from smsconfig.properties; stays empty when the file is absent, and initConn then
	 * falls back to a built-in default for each value.
	 */
	private static Properties props = new Properties();
	
	static{
		try {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("smsconfig.properties");
			if(in != null){	//没有配置文件时用默认值
				props.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Opens and starts sendConn only when it is null, taking name, password and url from the
	 * properties and substituting a default for each that is missing or empty. If createConnection
	 * throws, the error is printed and sendConn stays null, so the later createSession fails and
	 * the caller turns that into a CustomException.
	 */
	private static void initConn(){
		if(sendConn == null){
			String name = props.getProperty("name");
			String password = props.getProperty("password");
			String url = props.getProperty("url");
			if(name == null || "".equals(name)){
				name = "sms_user";
			}
			if(password == null || "".equals(password)){
				password = "CHANGE_ME";
			}
			if(url == null || "".equals(url)){
				url = "failover://tcp://203.0.113.205:6161";
			}
			try{
				ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(name, password, url);
				// The reply is a serialized ObjectMessage; trusting java.lang and java.util lets
				// its List, Map and String payloads be deserialized.
				factory.setTrustedPackages(Arrays.asList("java.lang", "java.util"));
				sendConn = factory.createConnection();
				sendConn.start();
			}catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取通讯录
	 * @param password	密码
	 * @return	通讯录
	 * @throws CustomException
	 */
	public static List<Map<String,String>> getPersonList(String password) throws CustomException{
		return callMethod(password, "personList");
	}
	
	/**
	 * 获取短信模板
	 * @param password	密码
	 * @return	短信模板
	 * @throws CustomException
	 */
	public static List<String> getSMSTemplate(String password) throws CustomException{
		return callMethod(password, "smsTemplate");
	}
	
	/*发送数据，接收数据*/
	@SuppressWarnings("rawtypes")
	private static List callMethod(String password, String methodName) throws CustomException{
		// The password must be exactly 32 characters; anything else fails before any network work
		// is done.
		if(password == null || "".equals(password)){
			throw new CustomException("密码不能为空！");
		}else if(password.length() != 32){
			throw new CustomException("密码格式不正确！");
		}
		sendTextMessage(password, methodName);	//发送文本消息
		try {
			// Short pause between sending the request and opening the reply consumer; the receive
			// that follows waits without a timeout either way.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return receiveObjMessage(password, methodName);
	}
	
	/*发送文本消息*/
	private static boolean sendTextMessage(String password, String methodName) throws CustomException{
		initConn();
		// The request queue name is derived from the password by ValidateUtils, while
		// receiveObjMessage builds the reply queue name itself.
		String sendQueue = ValidateUtils.password2sendQueue(password);
		boolean sign = true;
		Session session = null;
		MessageProducer producer = null;
		try {
			session = sendConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(sendQueue);
			producer = session.createProducer(destination);
			TextMessage text = session.createTextMessage();
			text.setText(methodName);
			producer.send(text);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomException("网络异常，打开连接错误，稍后在试！");
		}finally{
			try {
				if(producer != null){
					producer.close();
				}
				if(session != null){
					session.close();
				}
			} catch (JMSException e) {
				e.printStackTrace();
				throw new CustomException("网络异常，关闭连接错误，稍后再试！");
			}
		}
		if("personList".equals(methodName)){
			System.err.println("于 ["+new Date().toLocaleString()+"]查询通讯录！");
		}else if("smsTemplate".equals(methodName)){
			System.err.println("于 ["+new Date().toLocaleString()+"]查询短信模板！");
		}
		// sign is never changed, so this returns true or throws a CustomException.
		return sign;
	}
	
	/*接收对象消息*/
	@SuppressWarnings("rawtypes")
	private static List receiveObjMessage(String password, String methodName) throws CustomException{
		initConn();
		if(password == null || "".equals(password)){
			throw new CustomException("密码不能为空！");
		}else if(password.length() != 32){
			throw new CustomException("密码格式不正确！");
		}
		// The reply queue is the method name, an underscore and the password, for example
		// personList_ followed by the 32 characters.
		String receiveQueue = methodName+"_"+password;
		List list = null;
		Session session = null;
		MessageConsumer consumer = null;
		try {
			session = sendConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(receiveQueue);
			consumer = session.createConsumer(destination);
			// Blocks with no timeout until a reply arrives on the queue.
			Message msg = consumer.receive();
			// A reply that is not an ObjectMessage yields null rather than an exception.
			if( msg != null && msg instanceof ObjectMessage ){
				ObjectMessage obj = (ObjectMessage)msg;
				list = (List)obj.getObject();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomException("网络异常，关闭连接错误，稍后再试！");
		}finally{
			try {
				if(consumer != null){
					consumer.close();
				}
				if(session != null){
					session.close();
				}
				// The shared connection is closed after every call, so the next call's initConn opens
				// a fresh one.
				if(sendConn != null){
					sendConn.close();
					sendConn = null;
				}
			} catch (JMSException e) {
				e.printStackTrace();
				throw new CustomException("网络异常，关闭连接错误，稍后再试！");
			}
		}
	}
}
