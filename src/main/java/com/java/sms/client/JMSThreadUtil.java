/*
 * Sends SMS requests as map messages and receives replies over ActiveMQ, with a background thread
 * that re-registers a listener whose setup failed. Loading the class reads smsconfig.properties,
 * opens a send and a receive connection, and starts the retry thread with the configured interval.
 * sendMessage and receiveMessage reopen a null connection before use. receiveMessageListener
 * records its password and processor in static fields, and if setup fails it nulls receiveConn, so
 * the retry thread calls it again with those saved values. Only the most recent listener's
 * arguments are kept for retries.
 */
package com.java.sms.client;

import java.io.IOException;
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

public class JMSThreadUtil {

	private static Properties props = new Properties();		//配置文件
	private static Connection sendConn,receiveConn;
	
	/**
	 * Set to receiveMessageListener once a listener is requested; the retry thread acts only while
	 * it holds that value.
	 */
	private static String methodName = "";					//坑，要记住监听过什么
	private static String pass = "";						//密码
	private static MessageProcess messageProces;			//消息处理器
	
	static{
		initProps();
		reconnectSend();
		reconnectReceive();	//初始化连接
		// The properties must define time as whole seconds; it is parsed and multiplied by 1000,
		// so time=30 gives a 30000 ms retry interval, and a missing or non-numeric value makes
		// class initialization fail.
		timingConnectReceive(Integer.parseInt(props.getProperty("time"))*1000);
	}
	private JMSThreadUtil(){}
	
	/*初始化加载*/
	private static void initProps(){
		try {
			// There is no null check here, so smsconfig.properties must be on the classpath or
			// load throws.
			props.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("smsconfig.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens and starts sendConn only if it is null, using the configured credentials and url with
	 * a default for each missing or empty one; if createConnection fails the field stays null.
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
	 * Same as reconnectSend but for receiveConn, which the listener and the retry thread depend
	 * on.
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
		// Stops and closes the send connection and clears the field so the next sendMessage
		// reopens it; the receive connection is left open.
		try {
			if( sendConn != null ){
				//最好在系统完全退出时关闭
				sendConn.stop();
				sendConn.close();
				sendConn = null;
				System.err.println("关闭连接成功！");
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	
	/* --------------------- ↓↓↓↓↓ ----- 普通模式 ----- ↓↓↓↓↓ ------------------ */
	/**
	 * 发送消息
	 * @param mapMessage	消息信息
	 * @return 是否发送成功
	 * @throws CustomException
	 */
	public static boolean sendMessage(Map<String,String> mapMessage) throws CustomException{
		// Reopens the send connection if closeSendConn or a failed open left it null.
		reconnectSend();
		//验证此Map集合是否合格
		ValidateUtils.validateMap(mapMessage);


		// ValidateUtils turns the password entry into the queue name once validateMap has accepted
		// the map.
		String sendQueue = ValidateUtils.password2sendQueue(mapMessage.get("password"));
		boolean sign = true;
		Session session = null;
		MessageProducer producer = null;
		try{
			session = sendConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(sendQueue);
			producer = session.createProducer(destination);
			MapMessage mm = session.createMapMessage();
			// Every entry, the password included, is copied into the message as a string.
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
		// sign is never changed, so this returns true or throws.
		return sign;
	}
	
	/**
	 * 接收消息(无限等待,单次)<br>
	 * @param password	密码
	 * @return	接收消息
	 * @throws CustomException
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String,String> receiveMessage(String password) throws CustomException{
	    reconnectReceive();
		if(password == null || "".equals(password)){
			throw new CustomException("密码不能为空！");
		}
		// Unlike the listener, this method makes no length check before deriving the queue.
		String receiveQueue = ValidateUtils.password2receiveQueue(password);
		Map<String,String> receiveMessage = new HashMap<String, String>();
		Session session = null;
		MessageConsumer consumer = null;
		try {
			session = receiveConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(receiveQueue);
			consumer = session.createConsumer(destination);
			// Blocks with no timeout until one message arrives; anything that is not a MapMessage
			// leaves the result empty.
			Message msg = consumer.receive();	//收取来的消息
			if( msg != null && msg instanceof MapMessage ){
				MapMessage mm = (MapMessage)msg;
				Enumeration names = mm.getMapNames();
				while( names.hasMoreElements() ){
					String name = (String)names.nextElement();
					String value = mm.getString(name);
					receiveMessage.put(name, value);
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
		System.err.println("在"+receiveQueue+"队列上接收到人员发送的消息："+receiveMessage);
		return receiveMessage;
	}
	
	/**
	 * 监听持续接收消息<br>
	 * @param password		密码
	 * @param messageProcess	消息处理器
	 * @return	可有可无，没有获取到
	 * @throws CustomException
	 */
	public static Map<String,String> receiveMessageListener(String password, MessageProcess messageProcess) throws CustomException{
		System.out.println("重新启动监听。。。");
		// Saved before validation so the retry thread can repeat this call with the same password
		// and processor.
		methodName = "receiveMessageListener";	//坑，要记住监听过什么
		pass = password;						//密码
		messageProces = messageProcess;			//消息处理器
		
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
		// One map is reused for every delivered message and cleared after each execute, so a
		// processor must copy any entries it keeps, and the map returned here is normally empty.
		final Map<String,String> receiveMessage = new HashMap<String, String>();
		try {
			// The session and consumer are left open so the listener keeps receiving for as long
			// as receiveConn lives.
			Session session = receiveConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(receiveQueue);
			MessageConsumer consumer = session.createConsumer(destination);
			consumer.setMessageListener(new MessageListener() {
				@SuppressWarnings("rawtypes")
				@Override
				public void onMessage(Message msg) {
					if( msg != null && msg instanceof MapMessage ){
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
			});
		} catch (Exception e) {
			e.printStackTrace();
			receiveConn = null;	//连接不可用，由定时线程重新连接并监听
		}
		return receiveMessage;
	}
	/* --------------------- ↑↑↑↑↑ ----- 普通模式 ----- ↑↑↑↑↑ ------------------ */
	
	
	/*按配置的间隔定时尝试重新连接*/
	private static void timingConnectReceive(final long t){
		// The loop never exits. Every t milliseconds it re-invokes receiveMessageListener with the
		// saved arguments when receiveConn is null and a listener was requested, and that call
		// reopens the connection first. For example, if reconnectReceive could not create the
		// connection, createSession on the null field throws, the catch keeps receiveConn null,
		// and the next tick retries.
		new Thread(  ) {
			public void run() {
				while( true ){
					try {
						Thread.sleep(t);
						System.err.println("尝试连接。。。。。");
						if( receiveConn == null && "receiveMessageListener".equals(JMSThreadUtil.methodName) ){
							JMSThreadUtil.receiveMessageListener(pass, messageProces);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (CustomException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
}
