/*
 * Pooled access to Redis at the settings redis.host and redis.port (this machine, 6379 by
 * default).
 */
package com.weaver.cache.redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.util.JiveGlobals;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class RedisPoolMgr {

	private final static RedisPoolMgr instance = new RedisPoolMgr();

	private final JedisPool pool = new JedisPool(JiveGlobals.getProperty("redis.host", "localhost"),
			Integer.parseInt(JiveGlobals.getProperty("redis.port", "6379")));

	public static RedisPoolMgr getInstance() {
		return instance;
	}

	/**
	 * Members of the sorted set from start to end by rank, in ascending score order.
	 */
	public Set<String> zrange(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrange(key, start, end);
		}
	}

	/**
	 * One map per key, in the keys' order; a missing hash gives an empty map.
	 */
	public List<Map<String, String>> batchHgetall(List<String> keys) {
		List<Response<Map<String, String>>> responses = new ArrayList<>();
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (String key : keys) {
				responses.add(pipeline.hgetAll(key));
			}
			pipeline.sync();
		}
		List<Map<String, String>> result = new ArrayList<>();
		for (Response<Map<String, String>> response : responses) {
			result.add(response.get());
		}
		return result;
	}

	/**
	 * Adds every member with its score to the sorted set of its key.
	 */
	public void batchzaddKey(Map<String, Map<String, Long>> keyScores) {
		try (Jedis jedis = pool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			for (Map.Entry<String, Map<String, Long>> entry : keyScores.entrySet()) {
				Map<String, Double> scores = new HashMap<>();
				for (Map.Entry<String, Long> score : entry.getValue().entrySet()) {
					scores.put(score.getKey(), score.getValue().doubleValue());
				}
				pipeline.zadd(entry.getKey(), scores);
			}
			pipeline.sync();
		}
	}
}
