/*
 * Manual test that registers two JMSUtil listeners for different 32-character passwords, each
 * printing the messages from its own reply queue. Both share JMSUtil's receive connection, and
 * main only registers them.
 */
package com.java.sms.client;

import java.util.Map;

public class ReceiveMessageClient {

	public static void main(String[] args) throws Exception {
		JMSUtil.receiveMessageListener("11111111111111111111111111111111", new MessageProcess() {
			@Override
			public void execute(Map<String, String> messageMap) {
				System.out.println("11111111111111111111111111111111======"+messageMap);
			}
		});
		
		JMSUtil.receiveMessageListener("11111111111111111111111111111113", new MessageProcess() {
			@Override
			public void execute(Map<String, String> messageMap) {
				System.out.println("11111111111111111111111111111113======"+messageMap);
			}
		});
		
	}
	
}
