/*
 * Manual test that sends the same SMS map five times through JMSUtil and closes the send
 * connection after each send, so the next sendMessage reconnects.
 */
package com.java.sms.client;

import java.util.HashMap;
import java.util.Map;

public class Client {
	public static void main(String[] args) throws CustomException {
		
		for(int i=0; i<5; i++){
			Map<String,String> map = new HashMap<String, String>();
			map.put("password", "11111111111111111111111111111111");
			map.put("receives", "4028814d3878f1e90138794976a0000e");
			map.put("content", "测试_ _ _方法");
			try {
				JMSUtil.sendMessage(map);
			} catch (CustomException e) {
				e.printStackTrace();
			}
			JMSUtil.closeSendConn();
		}
	}
}
