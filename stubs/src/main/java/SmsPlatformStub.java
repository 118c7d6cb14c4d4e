/*
 * 短信平台服务端的替身（stand-in），不是真正的短信平台：真正的服务端这里没有。
 * 它按客户端发出和期待的消息来写：内嵌一个 ActiveMQ 代理，按 accounts.txt 回答通讯录和短信模板，
 * 把发送请求“发出”（打印出来）；reply 命令代替手机的回复，把消息放到 receive_<密码> 队列上。
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class SmsPlatformStub {

	/** 与 src/main/resources/smsconfig.properties 中的 url 相同 */
	private static final String URL = "tcp://localhost:61616";

	/** accounts.txt 中的账户密码 */
	private static final Set<String> passwords = new LinkedHashSet<>();
	/** 密码 -> 通讯录 */
	private static final Map<String, ArrayList<HashMap<String, String>>> persons = new LinkedHashMap<>();
	/** 密码 -> 短信模板 */
	private static final Map<String, ArrayList<String>> templates = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && "reply".equals(args[0])) {
			reply(args[1], args[2], String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
		} else {
			serve(args.length > 0 ? args[0] : "accounts.txt");
		}
	}

	/*启动代理，回答每个账户 send_ 队列上的请求，直到 Ctrl-C*/
	private static void serve(String accountsFile) throws Exception {
		readAccounts(accountsFile);
		BrokerService broker = new BrokerService();
		// The broker keeps messages only in memory, unlike ActiveMQ's default persistent store, so
		// anything still queued is lost when this process stops.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(URL);
		broker.start();
		broker.waitUntilStarted();
		Connection conn = new ActiveMQConnectionFactory(URL).createConnection();
		conn.start();
		for (String password : passwords) {
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(null);
			session.createConsumer(session.createQueue("send_" + password))
					.setMessageListener(msg -> answer(session, producer, password, msg));
		}
		System.out.println("短信平台替身已在 " + URL + " 上监听，账户：" + passwords);
		Thread.currentThread().join();
	}

	/*文本消息是方法名（personList / smsTemplate），MapMessage 是发送请求*/
	private static void answer(Session session, MessageProducer producer, String password, Message msg) {
		try {
			if (msg instanceof TextMessage) {
				String method = ((TextMessage) msg).getText();
				ArrayList<?> list;
				if ("personList".equals(method)) {
					list = persons.getOrDefault(password, new ArrayList<>());
				} else if ("smsTemplate".equals(method)) {
					list = templates.getOrDefault(password, new ArrayList<>());
				} else {
					System.out.println("未知的请求：" + method);
					return;
				}
				producer.send(session.createQueue(method + "_" + password), session.createObjectMessage(list));
				System.out.println("回复 " + method + "_" + password + "：" + list);
			} else if (msg instanceof MapMessage) {
				MapMessage mm = (MapMessage) msg;
				// A scheduled request is printed at once, with its cycle and sendTime shown as
				// text; nothing here waits for that time or repeats the message.
				String schedule = mm.getString("cycle") == null ? ""
						: "（cycle=" + mm.getString("cycle") + "，sendTime=" + mm.getString("sendTime") + "）";
				for (String id : mm.getString("receives").split(";")) {
					Map<String, String> person = find(password, id);
					String to = person == null ? "未知接收者 " + id : person.get("cellphone") + " " + person.get("name");
					System.out.println("发送短信 -> " + to + "：" + mm.getString("content") + schedule);
				}
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> find(String password, String id) {
		for (HashMap<String, String> person : persons.getOrDefault(password, new ArrayList<>())) {
			if (id.equals(person.get("id"))) {
				return person;
			}
		}
		return null;
	}

	/*PASSWORD|person|ID|NAME|CELLPHONE 或 PASSWORD|template|TEXT，# 开头为注释*/
	private static void readAccounts(String file) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			passwords.add(f[0]);
			if ("person".equals(f[1])) {
				HashMap<String, String> person = new HashMap<>();
				person.put("id", f[2]);
				person.put("name", f[3]);
				person.put("cellphone", f[4]);
				persons.computeIfAbsent(f[0], k -> new ArrayList<>()).add(person);
			} else if ("template".equals(f[1])) {
				templates.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[2]);
			}
		}
	}

	/*代替手机的回复：在 receive_<密码> 上放一条带 cellphone 和 content 的 MapMessage*/
	private static void reply(String password, String cellphone, String content) throws JMSException {
		Connection conn = new ActiveMQConnectionFactory(URL).createConnection();
		try {
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage mm = session.createMapMessage();
			mm.setString("cellphone", cellphone);
			mm.setString("content", content);
			session.createProducer(session.createQueue("receive_" + password)).send(mm);
			System.out.println("已回复到 receive_" + password + "：" + cellphone + " " + content);
		} finally {
			conn.close();
		}
	}
}
