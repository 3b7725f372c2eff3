/*
 * Checks GsonUtil both ways: toJson must keep the LinkedHashMap's insertion order and write a Long
 * as a bare number, and fromJson must build the generic type given by a fastjson TypeReference.
 */
package org.jivesoftware.openfire.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.TypeReference;

class GsonUtilTest {

	@Test
	void toJsonWritesTheObject() {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("userId", "5");
		data.put("msgId", 17L);
		assertEquals("{\"userId\":\"5\",\"msgId\":17}", GsonUtil.toJson(data, Map.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	void fromJsonParsesIntoTheGivenType() {
		Map<String, List<Long>> parsed = (Map<String, List<Long>>) GsonUtil.fromJson("{\"ids\":[1,2]}",
				new TypeReference<Map<String, List<Long>>>() {}.getType());
		// List.of(1L, 2L) equals the parsed list only if its elements are Longs, not Integers.
		assertEquals(List.of(1L, 2L), parsed.get("ids"));
	}
}
