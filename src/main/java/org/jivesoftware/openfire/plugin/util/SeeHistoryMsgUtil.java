/*
 * Shares a group's recent history with a set of users, so that they can see messages sent before
 * they could. It first resolves a source user, then collects message ids from that user's cached
 * conversation in Redis, and tops up from the database or the search service when the cache holds
 * fewer than the requested count. It then writes Redis conversation entries and per-message rights
 * rows for every target user. Usernames are reduced to ids by keeping the text before the first
 * "|".
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSONObject;
import com.weaver.cache.redis.RedisPoolMgr;
import com.weaver.util.WeiSouPropertiesUtil;
import com.weaver.util.subtable.historymsg.HistoryMsgShardUtil;
import com.weaver.util.subtable.historymsg.MsgIndexUpdateUtil;
import com.weaver.util.subtable.historymsg.SocialHistoryMsgRightShardUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

import weaver.fullsearch.interfaces.service.MegSearch;

public class SeeHistoryMsgUtil {

	private final static Logger Log = LoggerFactory.getLogger(SeeHistoryMsgUtil.class);
	
	/**
	 * seeHistoryMsg is the number of messages to share; users maps each target username to whether
	 * that user's existing rights rows for those messages are deleted before the new rows are
	 * inserted.
	 */
	public static void seeHistoryMsg(int seeHistoryMsg,String groupId,String groupAdminId,String operatorId,Map<String,Boolean> users) {
		long startTime = System.currentTimeMillis();
		//管理员 操作人 群最后成员
		String userId = getUserIDByUsername(groupAdminId);
		if(userId == null || userId.isEmpty()) {
			userId = getUserIDByUsername(operatorId);
		}
		
		if(userId == null || userId.isEmpty()) {
			//get group last Member
			userId = getGroupLastMember(groupId);
		}
		
		// With no source user there is no conversation key to read, so nothing is shared and the
		// call only logs.
		if(userId == null || userId.isEmpty()) {
			Log.warn("seeHistoryMsg,can not get UserId ,seeHistoryMsg :{} ,groupId :{} ,groupAdminId :{} ,opeartorId :{} ",seeHistoryMsg,groupId,groupAdminId,operatorId);
			return;
		}
		
		saveHistoryMsg(seeHistoryMsg,groupId,userId,users);
		Log.info("seeHistoryMsg,groupId:{},seeHistoryMsg:{},groupAdminId:{},operatorId :{},users :{} ,cost :{} ms",groupId,seeHistoryMsg,groupAdminId,operatorId,users,(System.currentTimeMillis() - startTime));
	}

	/**
	 * Builds the message set from the source user's cache and database, then applies it to each
	 * target user; pageSize caps how many messages are shared.
	 */
	private static void saveHistoryMsg(int pageSize,String groupId,String userId,Map<String,Boolean> users) {
		
		//redis
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		// zrange from 0 to -1 reads every member of the source conversation's sorted set, in
		// ascending score order.
		List<String> historyMsgRedisKeySet = new ArrayList<>(redisPoolMgr.zrange(getConversationIDKey(groupId,userId),0L,-1L));
		
		// This one key is never treated as a message hash, so it is dropped before the batch hash
		// read.
		if(historyMsgRedisKeySet != null && historyMsgRedisKeySet.contains("history:msg:0")) {
			historyMsgRedisKeySet.remove("history:msg:0");
		}
		
		List<Map<String, String>> msgObj = null ;
		if(historyMsgRedisKeySet != null && historyMsgRedisKeySet.size() > 0) {
			msgObj =  redisPoolMgr.batchHgetall(historyMsgRedisKeySet);
		}
		
		int historyMsgRedisKeySetSize = 0;
		// The count includes cached hashes that are later skipped for lacking a timestamp or
		// sendTime, so such entries still reduce the database top-up.
		if(msgObj != null && msgObj.size() > 0) {
			historyMsgRedisKeySetSize = msgObj.size();
		}
		
		Set<String> redisKeyReallyMsgId = new HashSet<>();
		Map<String,Long>redisMsgIds = new HashMap<>();
		//-------------------------------------------------------------------------------
		if(msgObj != null && msgObj.size() > 0) {
			// Fewer cached entries than pageSize means all of them are used; otherwise only the
			// last pageSize entries of msgObj are taken. For example, 80 entries with pageSize 50
			// gives indexes 30 to 79.
			if(msgObj.size() < pageSize) {
				for(Map<String, String> tempMap : msgObj) {
					
					String msgId = tempMap.get("timestamp");
					String sendTimestr = tempMap.get("sendTime");
					// Entries without both fields are skipped, because the msg key and the
					// sorted-set score are built from them.
					if(msgId == null || msgId.isEmpty() || sendTimestr == null || sendTimestr.isEmpty()) {
						continue;
					}
					
					// sendTime becomes the score of the msg key in each target's sorted set; a
					// value that is not a number throws NumberFormatException here, which this
					// method does not catch.
					Long sendTime = Long.parseLong(tempMap.get("sendTime"));
					redisMsgIds.put("history:msg:" + msgId, sendTime);
					redisKeyReallyMsgId.add(tempMap.get("timestamp"));
				}
			}else {
				for(int i = msgObj.size() - pageSize; i < msgObj.size(); i++) {
					Map<String, String> tempMap = msgObj.get(i);
					
					String msgId = tempMap.get("timestamp");
					String sendTimestr = tempMap.get("sendTime");
					if(msgId == null || msgId.isEmpty() || sendTimestr == null || sendTimestr.isEmpty()) {
						continue;
					}
					
					Long sendTime = Long.parseLong(tempMap.get("sendTime"));
					redisMsgIds.put("history:msg:" + msgId, sendTime);
					redisKeyReallyMsgId.add(tempMap.get("timestamp"));
				}
			}
		}
		
		//-------------------------------------------------------------------------------
		int needReadDbSize =  0;
		String msgLastTime = null;
		
		Log.info("seeHistoryMsg ,pageSize  :{},historyMsgRedisKeySetSize:{} ",pageSize,historyMsgRedisKeySetSize);
		// The database supplies only the shortfall: pageSize 50 with 30 cached hashes gives
		// needReadDbSize 20, and 50 or more cached gives 0, which skips the database.
		if((pageSize -historyMsgRedisKeySetSize) > 0) {
			needReadDbSize = pageSize - historyMsgRedisKeySetSize;
			msgLastTime = getLastMsgTime(msgObj);	
		}
		
		List<String> needRecordDbMsgIds = new ArrayList<>();
		Log.info("seeHistoryMsg ,needReadDbSize  :{},msgLastTime:{} ",needReadDbSize,msgLastTime);
		// A null msgLastTime, which comes back when the oldest sendTime cannot be parsed, also skips
		// the database lookup.
		if(needReadDbSize > 0 && msgLastTime != null) {
			needRecordDbMsgIds = getDbMsgIds(userId, groupId, msgLastTime, needReadDbSize);
		}

		//-------------------------------------------------------------------------------

		Log.info("seeHistoryMsg ,needReadDbSize start set redis :{},msgLastTime:{} ",needReadDbSize,msgLastTime);
		// The per-recipient key has the same "history:conv:group:user" form that
		// getConversationIDKey builds for the source user.
		String historyMsgRightKey = "history:conv:" + groupId + ":" ;
		
		//update db
		Set<String> msgIds = new HashSet<>();
		// Merging into a set collapses ids found both in the cache and in the database, so each
		// message gets one rights row per user.
		if(redisKeyReallyMsgId != null && redisKeyReallyMsgId.size() > 0) {
			msgIds.addAll(redisKeyReallyMsgId);
		}
		
		if(needRecordDbMsgIds != null && needRecordDbMsgIds.size() > 0) {
			msgIds.addAll(needRecordDbMsgIds);
		}
		
		Log.info("seeHistoryMsg ,needReadDbSize start set db :{},msgLastTime:{} ",needReadDbSize,msgLastTime);
		// Each target is handled on its own: the Redis scores go to that user's conversation key,
		// then the rights rows are written. One user's SQL failure is logged inside
		// batchHistoryMsgRight, and the loop goes on.
		for (String recordUser : users.keySet()) {
			String recordId = getUserIDByUsername(recordUser);
			
			// Only cache-derived ids reach Redis; ids found only in the database get rights rows
			// but no sorted-set entry.
			if(redisMsgIds != null && !redisMsgIds.isEmpty()) {
				Map<String,Map<String,Long>> map = new HashMap<>();
				map.put(historyMsgRightKey + recordId, redisMsgIds);
				redisPoolMgr.batchzaddKey(map);
			}

			if(msgIds != null && msgIds.size() > 0) {
				batchHistoryMsgRight(new ArrayList<String>(msgIds) ,recordId , users.get(recordUser)) ;
			}
		}
	}
	
	/**
	 * Writes rights rows for one user, grouped by shard table, then updates the search index or
	 * the Historymsg rows when the WeiSou service is enabled.
	 */
	private static void batchHistoryMsgRight(List<String> msgIds,String userId , boolean needDelete) {
		Log.info("batchHistoryMsgRight,msgIds :{} ,userId :{} ,needDelete :{} ",msgIds,userId,needDelete);
		Connection con = null;
		PreparedStatement pstmt = null;
		// The row datetime is set five minutes ahead of now, formatted as "yyyy-MM-dd
		// HH:mm:ss.SSS"; 5 * 60 * 1000 is 300000 ms.
		long timeMills = System.currentTimeMillis() + (5 * 60 * 1000);
		
		SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateTime = SDF_ALL_TIME_FORMAT.format(timeMills);
        try {
			con = DbConnectionManager.getConnection();
			
			// 按分表分组msgIds
			Map<String, List<String>> shardMsgIds = new HashMap<>();
			// Each msgId resolves to its own rights shard, so the ids are bucketed per table,
			// letting each table take one prepared batch.
			for (String msgId : msgIds) {
				String rightTableName = SocialHistoryMsgRightShardUtil.getTableNameByMsgId(msgId);
				List<String> group = shardMsgIds.get(rightTableName);
				if (group == null) {
					group = new ArrayList<>();
					shardMsgIds.put(rightTableName, group);
				}
				group.add(msgId);
			}
			
			// 按分表批量操作
			for (Map.Entry<String, List<String>> entry : shardMsgIds.entrySet()) {
				String rightTableName = entry.getKey();
				List<String> shardIds = entry.getValue();
				
				//删除
				if(needDelete) {
			    	// Deleting first, when needDelete is set, keeps a repeat share from leaving a
			    	// second row for the same msgId and user.
			    	pstmt = con.prepareStatement("DELETE FROM " + rightTableName + " WHERE msgId = ? and userId = ? ");
			    	for(String msgId : shardIds) {
			    		pstmt.setString(1, msgId);
			    		pstmt.setString(2, userId);
			    		pstmt.addBatch();
			    	}
			    	pstmt.executeBatch();
			    	pstmt.clearBatch();
			    	DbConnectionManager.closeStatement(pstmt);
				}
				
				Log.info("batchHistoryMsgRight1,msgIds :{} ,userId :{} ,needDelete :{} ,table:{}",shardIds,userId,needDelete, rightTableName);
				
				//新增
				pstmt = con.prepareStatement("INSERT INTO " + rightTableName + " (userId, msgId, datetime) VALUES (?,?,?)");
				for(String msgId : shardIds) {
					pstmt.setString(1, userId);
					pstmt.setString(2, msgId);
					pstmt.setString(3, dateTime);
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.clearBatch();
				DbConnectionManager.closeStatement(pstmt);
			}
			
			// The index or update step runs for all msgIds after every shard is written; the last
			// statement prepared here is closed by closeConnection in finally.
			WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
			//是否开启了微搜
			if(w.isWeiSouEnable()){
				// subtable.historyMsg=true → 写消息索引表
				if (JiveGlobals.getBooleanProperty("subtable.historyMsg", false)) {
					// One index update is sent per msgId, with a JSON body holding the userId and
					// the msgId.
					MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
					
					for (String msgId : msgIds) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("userId", userId);
						data.put("msgId", msgId);
						msg.updateMsgIndex("6", null, JSONObject.toJSONString(data));
					}
				}else {
					Log.info("batchHistoryMsgRight2,msgIds :{} ,userId :{} ,needDelete :{} ",msgIds,userId,needDelete);
					// Without index sharding, the Historymsg rows get the same future datetime as
					// their updatetime.
					pstmt = con.prepareStatement(" update Historymsg set updatetime = ? where msgId = ? ");
					for(String msgId : msgIds) {
						pstmt.setString(1, dateTime);
						pstmt.setString(2, msgId);
						pstmt.addBatch();
					}
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}
			
	    	Log.info("batchHistoryMsgRight3,msgIds :{} ,userId :{} ,needDelete :{} ",msgIds,userId,needDelete);
		} catch (SQLException e) {
			Log.error("batchHistoryMsgRight ,msgIds:{},userId :{} ,errMsg:{} ,e :{} ",msgIds,userId,e.getMessage(),e);
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
	/**
	 * Returns up to needReadDbSize message ids older than msgLastTime that the user has rights to,
	 * from the search service when it is enabled and validated, and otherwise from SQL.
	 */
	private static List<String> getDbMsgIds(String userId, String groupId, String msgLastTime,int needReadDbSize){

		List<String> msgIdList = new ArrayList<String>();
		
		WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
		boolean weiSouEnable = w.isWeiSouEnable();
		boolean msgSearchValidate = false;
		if(weiSouEnable){
			msgSearchValidate = MegSearch.searchValidate("MSGSEARCH");  
		}

		// The search query asks for the first page of needReadDbSize results in the group, ending
		// at msgLastTime, for this user.
		if(weiSouEnable && msgSearchValidate){
			Map<String,Object> paramMap = new HashMap<String,Object>();
			paramMap.put("schemaType", "MSGSEARCH");
			paramMap.put("groupId", groupId);
			paramMap.put("pageNumber", 1);
			paramMap.put("pageSize", needReadDbSize);
			paramMap.put("endTime", msgLastTime);
			paramMap.put("userid", userId);
			
			Map<String,Object> sortMap = new HashMap<String,Object>();
			sortMap.put("Datetime", "false");
			Map<String,Object> aggMap = new HashMap<String,Object>();
			Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
			msgIdList = convertWeiSouToClient(weiSouMap);	
		}else {
			if(weiSouEnable && !msgSearchValidate) {
				Log.info("==============SeeHistoryMsgSeach微搜已开启，微搜索引不可用。===================");
			}
			// An enabled but invalid search index falls back to SQL, the same as a disabled one.
			msgIdList = getMsgList(groupId, userId, msgLastTime, needReadDbSize);
		}
		return msgIdList;
	}
	
	/**
	 * Joins message rows to this user's rights rows, filters by group and by datetime before
	 * msgLastTime, orders by id descending, and limits the rows per database dialect.
	 */
	private static List<String> getMsgList(String groupId, String userId, String msgLastTime,int needReadDbSize){
		List<String> list = new ArrayList<String>();
		Set<String> set = new HashSet<String>();
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			
			// 历史消息主表：分表启用时走UNION ALL，否则走单表
			String historyMsgFromClause;
			// With sharding on, the shard tables for the range ending at msgLastTime are unioned
			// into one derived table, so the join below is written once for both layouts.
			if (HistoryMsgShardUtil.isShardingEnabled()) {
				List<String> tableNames = HistoryMsgShardUtil.getShardTableNamesForTimeRange(null, msgLastTime);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tableNames.size(); i++) {
					if (i > 0) sb.append(" UNION ALL ");
					sb.append("select id,fromUserId,targetId,targetType,GroupId,classname,msgContentBak,extra,type,imageUri,dateTime,msgid,msgContent,fullAmount,updatetime,isdel from ").append(tableNames.get(i));
				}
				historyMsgFromClause = "(" + sb.toString() + ")";
			} else {
				historyMsgFromClause = "historyMsg";
			}
			
			// 消息关系表：分表启用时走UNION ALL，否则走单表
			String rightFromClause;
			if (HistoryMsgShardUtil.isShardingEnabled()) {
				List<String> rightTables = SocialHistoryMsgRightShardUtil.getShardTableNamesForTimeRange(null, msgLastTime);
				StringBuilder rsb = new StringBuilder();
				for (int ri = 0; ri < rightTables.size(); ri++) {
					if (ri > 0) rsb.append(" UNION ALL ");
					rsb.append("select userId,msgId,isdel,datetime from ").append(rightTables.get(ri));
				}
				rightFromClause = "(" + rsb.toString() + ")";
			} else {
				rightFromClause = "Social_historyMsgRight";
			}
			
			String sqlBack = " a.msgId as msgId";
			// The union is used as a derived table in the comma join; the three placeholders are
			// bound in the same order as in sqlWhere.
			String sqlFrom = " " + historyMsgFromClause + " a," + rightFromClause + " b ";
			String sqlWhere = " a.msgId = b.msgId and a.groupId = ? and b.userId = ? and a.datetime < ? ";
			String sqlOrderBy = " order by a.id desc ";
			String sql = "";
			
			// Row limiting differs per dialect: TOP for SQL Server, LIMIT for MySQL, and for any
			// other database a rownum wrapper, which keeps the first needReadDbSize rows of the
			// ordered query.
			if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.sqlserver) ){
				sql = "SELECT top(" + needReadDbSize + ") " + sqlBack + " From " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
			} else if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.mysql)) {
				sql = "SELECT " + sqlBack + " From " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy + "limit 0," + needReadDbSize ;
			}else{
				String sqlO = "SELECT " + sqlBack + " From " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy ;
				sql = "select * from (select A.*, rownum rn from (" + sqlO + " ) A where rownum <= " + needReadDbSize + ") where rn >= 1 ";
			}
	    	
	    	pstmt = con.prepareStatement(sql);
	    	pstmt.setString(1, groupId);
	    	pstmt.setString(2, userId);
	    	pstmt.setString(3, msgLastTime);
	    	rs = pstmt.executeQuery();
	    	// Ids go into a HashSet, so duplicates from UNION ALL or repeated rights rows
	    	// collapse, but the id ordering is lost.
	    	while(rs.next()){
	    		String msgid = rs.getString("msgId");
	    		set.add(msgid);
	    	}
		} catch (SQLException e) {
			Log.error("getMsgList ,error :{} ,e :{} ,groupId :{} ,userId :{} ,msgLastTime :{},needReadDbSize:{} ",e.getMessage(),e,groupId, userId, msgLastTime, needReadDbSize);
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		// On a SQL error the set stays partly filled or empty, so callers get whatever ids were
		// read, never null.
		if(set != null && set.size() > 0) {
			list.addAll(set);
		}
		return list;
	}
	
	/**
	 * Pulls msgId from each map in the response's "result" list; a missing list gives an empty
	 * result.
	 */
	private static List<String> convertWeiSouToClient(Map<String, Object> weiSouMap){

		List<String> msgIdList = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> listResult = (List<Map<String, Object>>) weiSouMap.get("result");
		if(null != listResult){
			for(int i=0;i<listResult.size();i++){
				Map<String,Object> mapWei = listResult.get(i);
				String msgId = (String) mapWei.get("msgId");
				msgIdList.add(msgId);
			}
		}
		return msgIdList;
	}
	
	/**
	 * Gives the formatted upper time bound for the database lookup, taken from the sendTime of the
	 * first entry in msgObj, the oldest cached message, so the lookup reads only older messages.
	 */
	private static String getLastMsgTime(List<Map<String, String>> msgObj) {
		String updateTime = null;
		try {
			if(msgObj == null || msgObj.size() == 0) {
				SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			    // With no cached messages, doubling the current millis gives a date far beyond
			    // now, so the "datetime < ?" filter in getMsgList excludes no message by time.
			    updateTime = SDF_ALL_TIME_FORMAT.format(System.currentTimeMillis() * 2);
			}else {
				// Any failure, such as a null or non-numeric sendTime, is caught and logged, and
				// the method returns null.
				Map<String,String> oldestMsgMap = msgObj.get(0);	
				String sendTime = oldestMsgMap.get("sendTime");
				Long time = Long.parseLong(sendTime);
				SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			    updateTime = SDF_ALL_TIME_FORMAT.format(time);
			}
		}catch (Exception e) {
			Log.error("getLastMsgTime,error :{} ,e :{} ,msgObj :{} ",e.getMessage(),e,msgObj);
		}
		
		Log.info("getLastMsgTime updateTime :{} ",updateTime);
		return updateTime;
	}
	
	/**
	 * 获取conversationID的key
	 * @param targetId
	 * @param userId
	 * @return String
	 */
	private static String getConversationIDKey(String targetId,String userId ) {
		StringBuilder sbld = new StringBuilder("history:conv:");
		sbld.append(targetId);
		sbld.append(":");
		sbld.append(userId);
		return sbld.toString();
	}
	
	/**
	 * Takes the last element in the iteration order of the group's member collection; an unknown
	 * group or an empty member list throws inside the try, and the method returns null.
	 */
	private static String getGroupLastMember(String groupId) {
		String result = null;
		try {
			Group group = GroupManager.getInstance().getGroup(groupId);
			Collection<JID> members = group.getMembers();
			List<JID> membersList = new ArrayList<JID>(members);
			int memberSize = membersList.size();
			JID lastJID = membersList.get(memberSize -1) ;
			if(lastJID != null) {
				result = getUserIDByUsername(lastJID.getNode());
			}
		}catch (Exception e) {
			Log.error("getGroupLastMember,groupId:{} ,error :{} ,e :{} ",groupId,e.getMessage(),e);
		}
		return result;
	}
	
	public static void main(String[] args) {
		System.out.println(getUserIDByUsername("7651|1-mdvckbqdu-5g-vspxvlq"));
	}
	
	/**
	 * Keeps the text before the first "|": "12|abc" gives "12". A username without "|" comes back
	 * unchanged, and null stays null.
	 */
	private static String getUserIDByUsername(String username) {
		if(username != null && username.contains("|")) {
			int index = username.indexOf("|");
			return  username.substring(0,index);
		}
		return username;
	}
}
