/*
 * Static helpers for an SMS client: they sort phone numbers by a mobile-number pattern, check a
 * map of send parameters, and build queue names from a password. errorCellphone reuses
 * correctCellphone and returns whatever it did not accept. validateMap checks password, receives,
 * content and then cycle in that order, and throws CustomException at the first failure. The
 * queue-name helpers just put a fixed prefix before the password.
 */
package com.java.sms.client;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidateUtils {

	public static void main(String[] args) {
		// Prints [aaaa], because both 13000000000 entries match the pattern and are removed.
		System.out.println(errorCellphone("13000000000;13000000000;aaaa".split(";")));
	}
	/**
	 * 筛选出手机号是13/15/18开头的合法手机号码
	 */
	public static List<String> correctCellphone(List<String> cellphones){
		List<String> list = new ArrayList<>();
		for (String cellphone : cellphones) {
			// The number must be 11 digits in all. It starts 13 plus any digit, 15 plus any digit
			// but 4, or 18 plus 0 or 5 to 9. For example, 15412345678 fails and 18012345678
			// passes.
			Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");
			Matcher m = p.matcher(cellphone);
			if(m.matches()){
				list.add(cellphone);
			}
		}
		return list;
	}
	/**
	 * 筛选出手机号是13/15/18开头的合法手机号码
	 */
	public static List<String> correctCellphone(String[] cellphones){
		return correctCellphone(Arrays.asList(cellphones));
	}

	/**
	 * 筛选出不合法的手机号码
	 */
	public static List<String> errorCellphone(String[] cellphones) {
		// The list is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and removeAll on it would throw UnsupportedOperationException.
		List<String> all = new ArrayList<>(Arrays.asList(cellphones));
		// 合法列表
		List<String> corrects = correctCellphone(all);
		// 删除合法的手机号
		all.removeAll(corrects);
		return all;
	}

    /**
     * 校验发送参数
     *
     * @param param 参数
     * @return 校验通过返回 true
     */
	public static boolean validateMap(Map<String, String> param) throws CustomException {
		String password = param.get("password");
		if (password == null || "".equals(password)) {
			throw new CustomException("密码不能为空");
		}
        if (password.length() != 32) {
            throw new CustomException("密码格式不对，请和短信平台管理员确认！");
        }
		String receives = param.get("receives");
		if (receives == null || "".equals(receives)) {
			throw new CustomException("接收的者不能为空");
		}
        // Receivers are split on ';' and each must be 32 characters long. An empty middle entry
        // such as the one in "a;;b" counts as an error.
        List<String> errors = validateId32(receives.split(";"));
        if (errors != null && !errors.isEmpty()) {
            throw new CustomException("存在错误的接收者：" + errors);
        }
		String content = param.get("content");
		if (content == null || "".equals(content)) {
			throw new CustomException("发送短信的内容不能为空");
		}
		String cycle = param.get("cycle");
		if (cycle == null || "".equals(cycle)) {
			// 立即执行
		} else {
			// 周期类型
			if ("-1".equals(cycle) || "0".equals(cycle) || "1".equals(cycle) || "2".equals(cycle) ||
					"3".equals(cycle) || "4".equals(cycle) ) {
				// 类型正确
			} else {
				//类型错误
				throw new CustomException("循环cycle只能为-1/0/1/2/3/4或不输入 ");
			}
		}
		// A cycle of -1 or no cycle means the message goes at once. Any other allowed cycle must
		// form a time expression with sendTime, and a null or empty result counts as a mismatch.
		if (cycle != null && !"".equals(cycle) && !"-1".equals(cycle)) {
			// 周期执行，非立即执行
			String sendTime = param.get("sendTime");
			try {
				String cron = TimeExpressionUtil.generatorTimeExpression(Integer.parseInt(cycle), sendTime);
				if (cron == null || "".equals(cron)) {
					throw new CustomException("cycle:" + cycle + "和sendTime:" + sendTime + "不匹配");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new CustomException("循环cycle只能为-1/0/1/2/3/4或不输入");
			} catch (ParseException e) {
				e.printStackTrace();
				throw new CustomException("cycle:" + cycle + "和sendTime:" + sendTime + "不匹配");
			}
		}
		return true;
	}

    /**
     * 找出长度不是32位的id
     *
     * @param ids id
     * @return 问题id
     */
    public static List<String> validateId32(String[] ids) {
        List<String> errors = new ArrayList<>();
        for (String id : ids) {
            // Null ids are skipped and not reported.
            if (id != null && id.length() != 32) {
                errors.add(id);
            }
        }
        return errors;
    }

	/**
	 * 将密码转为队列名
	 *
	 * @param password 密码
	 * @return 队列名
	 */
	public static String password2sendQueue(String password) {
		// The password itself becomes part of the queue name, such as send_ followed by the
		// password.
		return "send_" + password;
	}

	/**
	 * 将密码转为队列名
	 *
	 * @param password 密码
	 * @return 队列名
	 */
	public static String password2receiveQueue(String password) {
		return "receive_" + password;
	}

	/**
	 * 将密码转为队列名
	 *
	 * @param password 密码
	 * @return 队列名
	 */
	public static String password2personListQueue(String password) {
		return "personList_" + password;
	}
}
