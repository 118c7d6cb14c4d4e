/*
 * Sends SMS requests as map messages to ActiveMQ and reads replies either once or through a
 * listener. Loading the class reads smsconfig.properties when present and opens a send and a
 * receive connection; each public method first reopens a null connection, so a failed open at
 * startup is retried on the next call. sendMessage validates the map and sends it to the queue
 * derived from its password, receiveMessage blocks for one reply, and receiveMessageListener
 * registers a callback that hands each reply to a MessageProcess. There is no retry thread; a
 * failed listener setup is thrown to the caller.
 */
package com.java.sms.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JMSUtil {

	/**
	 * Empty when the file is absent; the connections then use built-in defaults.
	 */
	protected static Properties props = new Properties();		//配置文件
	private static Connection sendConn,receiveConn;
	static{
		initProps();
		reconnectSend();
		reconnectReceive();	//初始化连接
	}
	private JMSUtil(){}
	
	private static void initProps(){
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
	 * Opens and starts sendConn only if it is null, substituting a default for each missing or
	 * empty setting; if createConnection fails the field stays null and sendMessage then fails on
	 * it.
	 */
	private static void reconnectSend(){
		if(sendConn == null){
			try {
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
				sendConn = new ActiveMQConnectionFactory(name, password, url).createConnection();
				sendConn.start();
				
			} catch (JMSException e) {
				e.printStackTrace();
			}
			System.out.println("初始化连接："+sendConn);
		}
	}
	/**
	 * Same for receiveConn; nothing in this class closes it, so once it is open every receive and
	 * listener shares it.
	 */
	private static void reconnectReceive(){
		if(receiveConn == null){
			try {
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
				receiveConn = new ActiveMQConnectionFactory(name, password, url).createConnection();
				receiveConn.start();
				
			} catch (JMSException e) {
				e.printStackTrace();
			}
			System.out.println("初始化连接："+receiveConn);
		}
	}
	
	/**
	 * 程序退出时,关闭连接
	 */
	public static void closeSendConn(){
		// Stops and closes the send connection and nulls it so the next sendMessage reconnects;
		// the receive connection stays open.
		try {
			if(sendConn != null){
				//最好在系统完全退出时关闭
				sendConn.stop();
				sendConn.close();
				sendConn = null;
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when createConnection failed on the receive side, since this class never nulls
	 * receiveConn after a successful open.
	 */
	public static boolean isCloseReceiveConn(){
		if(receiveConn == null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 发送消息
	 * @throws CustomException
	 */
	public static boolean sendMessage(Map<String,String> mapMessage) throws CustomException{
		reconnectSend();
		//验证此Map集合是否合格
		ValidateUtils.validateMap(mapMessage);
		
		// The destination queue is derived by ValidateUtils from the map's password entry.
		String sendQueue = ValidateUtils.password2sendQueue(mapMessage.get("password"));
		boolean sign = true;
		Session session = null;
		MessageProducer producer = null;
		try{
			//获取会话
			session = sendConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(sendQueue);
			producer = session.createProducer(destination);
			MapMessage mm = session.createMapMessage();
			// Every map entry, the password included, is copied into the message as a string.
			for (String key : mapMessage.keySet()) {
				mm.setString(key, mapMessage.get(key));
			}
			producer.send(mm);
		}catch (Exception e) {
			e.printStackTrace();
			throw new CustomException("消息发送失败！");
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
			}
		}
		System.err.println("队列："+sendQueue+"发送消息："+mapMessage);
		// Always true here; failures surface as a CustomException instead.
		return sign;
	}
	
	/**
	 * 接收消息(无限等待,单次)<br>
	 * @throws CustomException
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String,String> receiveMessage(String password) throws CustomException{
	    reconnectReceive();
		if(password == null || "".equals(password)){
			throw new CustomException("密码不能为空！");
		}
		String receiveQueue = ValidateUtils.password2receiveQueue(password);
		Map<String,String> receiveMessage = new HashMap<String, String>();
		Session session = null;
		MessageConsumer consumer = null;
		try {
			session = receiveConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(receiveQueue);
			consumer = session.createConsumer(destination);
			// Blocks with no timeout; a reply that is not a MapMessage returns an empty map and is
			// not logged.
			Message msg = consumer.receive();	//收取来的消息
			if( msg != null ){
				if(msg instanceof MapMessage){
					MapMessage mm = (MapMessage)msg;
					Enumeration names = mm.getMapNames();
					while( names.hasMoreElements() ){
						String name = (String)names.nextElement();
						String value = mm.getString(name);
						receiveMessage.put(name, value);
					}
					System.err.println("在"+receiveQueue+"队列上接收到人员发送的消息："+receiveMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomException("消息接收失败！");
		}finally{
			try {
				if(consumer != null){
					consumer.close();
				}
				if(session != null){
					session.close();
				}
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		return receiveMessage;
	}
	
	/**
	 * 监听接收消息<br>
	 * @param messageProcess	消息处理器
	 * @return	可有可无，没有获取到
	 * @throws CustomException
	 */
	public static Map<String,String> receiveMessageListener(String password, MessageProcess messageProcess) throws CustomException{
		reconnectReceive();
		if(password == null || "".equals(password)){
			throw new CustomException("密码不能为空！");
		}else if(password.length() != 32){
			throw new CustomException("密码格式不对，请和短信平台管理员确认！");
		}
		String receiveQueue = ValidateUtils.password2receiveQueue(password);
		if(messageProcess == null){
			throw new CustomException("短信处理器不能为空");
		}
		// Shared across all deliveries to this listener and cleared after each execute, so a
		// processor must copy what it keeps, and the returned map is normally empty.
		final Map<String,String> receiveMessage = new HashMap<String, String>();
		try {
			// The session and consumer stay open on the shared receive connection, so several
			// listeners with different passwords can coexist.
			Session session = receiveConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(receiveQueue);
			MessageConsumer consumer = session.createConsumer(destination);
			consumer.setMessageListener(new MessageListener() {
				@SuppressWarnings("rawtypes")
				@Override
				public void onMessage(Message msg) {
					if( msg != null ){
						if(msg instanceof MapMessage){
							MapMessage mm = (MapMessage)msg;
							try {
								Enumeration names = mm.getMapNames();
								while( names.hasMoreElements() ){
									String name = (String)names.nextElement();
									String value = mm.getString(name);
									receiveMessage.put(name, value);
								}
								if(messageProcess != null){
									messageProcess.execute(receiveMessage);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								receiveMessage.clear();
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomException("消息接收失败！");
		}
		return receiveMessage;
	}
	
}
