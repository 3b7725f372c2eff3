/*
 * Does the host's part of a history share: reads count, groupId, groupAdminId, operatorId and one
 * or more username=true|false pairs from its arguments and calls SeeHistoryMsgUtil.seeHistoryMsg.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.openfire.plugin.util.SeeHistoryMsgUtil;

public class ShareHistory {

	public static void main(String[] args) {
		Map<String, Boolean> users = new LinkedHashMap<>();
		for (int i = 4; i < args.length; i++) {
			int index = args[i].lastIndexOf("=");
			users.put(args[i].substring(0, index), Boolean.valueOf(args[i].substring(index + 1)));
		}
		SeeHistoryMsgUtil.seeHistoryMsg(Integer.parseInt(args[0]), args[1], args[2], args[3], users);
	}
}
