/*
 * Round-trips SyncRecord values through their text form, written to an okio Buffer or a byte array
 * and read back into empty records. The tests check that labels, escaped characters, several
 * records in one log, nested records, lists and typed values survive, and that bad typed values
 * fall back.
 */
package com.zaltaria.tiksync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import org.junit.jupiter.api.Test;

/** The SyncRecord text format the change logs are made of. */
class SyncRecordTest {
	/**
	 * Fails the test if readSet finds no record in the written bytes.
	 */
	private static SyncRecord reread(SyncRecord r) throws IOException {
		SyncRecord back = new SyncRecord();
		assertTrue(back.readSet(new ByteArrayInputStream(r.writeToBytes())));
		return back;
	}

	@Test
	void logOfRecordsReadsBackWithEscapedCharacters() throws IOException {
		SyncRecord r = new SyncRecord();
		r.setLabel("mod.txn");
		// Both the key and the value hold =, &, %, ?, ;, CR and LF, and the memo holds non-ASCII
		// text and a surrogate pair, so all of them must survive escaping.
		r.put("k=&%?;\r\n", "v=&%?;\r\n:x=y");
		r.put("memo", "Caf\u00e9 \u20ac \uD83D\uDE00 100%");
		r.put("empty", "");
		SyncRecord del = new SyncRecord();
		del.setLabel("del.txn");
		del.put("id", "a");
		SyncRecord note = new SyncRecord();
		note.setLabel("note:1");
		assertFalse(r.toString().contains("\n"), "one line per record");
		Buffer log = new Buffer();
		r.writeSet(log);
		// The extra newline between records is passed over, so the second read still gets del.
		log.writeUtf8("\n");
		del.writeSet(log);
		note.writeSet(log);
		// The copy is taken before reading, because reading from the Buffer consumes it and the
		// second pass needs the same bytes.
		InputStream in = log.copy().inputStream();
		SyncRecord a = new SyncRecord(), b = new SyncRecord(), c = new SyncRecord();
		assertTrue(a.readSet(log));
		assertTrue(b.readSet(log));
		assertTrue(c.readSet(log));
		// readSet returns false once no record is left.
		assertFalse(new SyncRecord().readSet(log));
		assertEquals(r, a);
		assertEquals("mod.txn", a.getLabel());
		assertEquals(del, b);
		assertEquals("del.txn", b.getLabel());
		assertEquals(note, c, "no entries");
		assertEquals("note:1", c.getLabel());
		// one record after another from a stream
		for (SyncRecord expected : List.of(r, del, note)) {
			SyncRecord back = new SyncRecord();
			assertTrue(back.readSet(in));
			assertEquals(expected, back);
			assertEquals(expected.getLabel(), back.getLabel());
		}
		assertFalse(new SyncRecord().readSet(in));
	}

	@Test
	void subsetsListsAndInlineRecordsComeBack() throws IOException {
		SyncRecord r = new SyncRecord();
		r.put("splits", Arrays.asList(Map.of("amt", "5"), Map.of("amt", "-5", "memo", "a=b")));
		r.put("tags", Arrays.asList("x", "y", "z", "w"));
		// The second put replaces the four-item list. On reading, the null element is dropped,
		// giving [x, y&z].
		r.put("tags", Arrays.asList("x", null, "y&z"));
		SyncRecord acct = new SyncRecord();
		acct.put("name", "Checking");
		r.put("acct", acct);
		SyncRecord inner = new SyncRecord();
		inner.setLabel("txn");
		inner.put("memo", "a=b&c\n%");
		r.putInline("tmpl", inner);
		// Nested maps and lists are addressed by dotted keys such as payee.addr.city.
		r.put("payee", Map.of("addr", Map.of("city", "Oslo"), "phones", List.of("1", "2")));
		SyncRecord back = reread(r);
		assertEquals("Oslo", back.get("payee.addr.city"));
		assertEquals(List.of("1", "2"), back.getStringList("payee.phones"));
		assertEquals(List.of("x", "y&z"), back.getStringList("tags"));
		List<SyncRecord> splits = back.getSublist("splits");
		assertEquals(2, splits.size());
		// A sublist entry equals a plain Map with the same entries.
		assertEquals(Map.of("amt", "-5", "memo", "a=b"), splits.get(1));
		assertEquals(acct, back.getSubset("acct"));
		SyncRecord tmpl = back.getSubset("tmpl");
		assertEquals("txn", tmpl.getLabel());
		assertEquals(inner, tmpl);
	}

	@Test
	void typedValuesReadBackAndBadOnesFallBack() throws IOException {
		SyncRecord r = new SyncRecord();
		r.put("l", Long.MIN_VALUE);
		r.put("d", 2.5);
		r.put("t", true);
		r.put("f", false);
		r.put("ints", new int[] {3, -1, 0});
		r.put("bytes", new byte[] {0, (byte) 0xff, 16});
		r.put("gone", "x");
		// Putting null removes the key.
		r.put("gone", (String) null);
		SyncRecord back = reread(r);
		assertEquals(Long.MIN_VALUE, back.getLong("l", 0));
		assertEquals(2.5, back.getDouble("d", 0));
		assertTrue(back.getBoolean("t", false));
		assertFalse(back.getBoolean("f", true));
		assertArrayEquals(new int[] {3, -1, 0}, back.getIntArray("ints"));
		assertArrayEquals(new byte[] {0, (byte) 0xff, 16}, back.getByteArray("bytes"));
		assertFalse(back.containsKey("gone"));
		// The values are overwritten with bad text to test the fallbacks. "x1" yields the default
		// 9, "4,x,5" yields 0 for the bad element, " yes" reads as true and "maybe" yields the
		// default.
		back.put("i", "x1");
		back.put("ints", "4,x,5");
		back.put("t", " yes");
		back.put("f", "maybe");
		assertEquals(9, back.getInt("i", 9));
		assertArrayEquals(new int[] {4, 0, 5}, back.getIntArray("ints"));
		assertTrue(back.getBoolean("t", false));
		assertTrue(back.getBoolean("f", true));
	}
}
