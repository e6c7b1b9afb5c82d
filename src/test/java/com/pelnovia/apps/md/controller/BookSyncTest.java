/*
 * Tests the book's sync machinery end to end. Each test opens books under a temporary home folder,
 * may start syncing them through the shared folder dir/sync, and then polls with await until the
 * expected accounts, files or status codes appear. Every opened book goes into the list opened.
 * The kicker thread reads that list every 100 ms to wake each syncer, and close() reads it to stop
 * syncing. The helpers v3, hasTrunk and text look at the sync folder's bytes on disk, so tests can
 * check what was uploaded and that no plain names leak.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.controller.sync.EncryptedSyncFolder;
import com.pelnovia.apps.md.controller.sync.FileSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStatus.StatusCode;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StreamTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import okio.Buffer;
import okio.BufferedSink;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The change log, two devices through a sync folder, resyncs, housekeeping, sync password, stopping. */
@Timeout(150)
class BookSyncTest {
	/**
	 * JUnit gives each test a fresh folder, and every book, the sync folder and user.home live
	 * under it.
	 */
	@TempDir
	File dir;
	/**
	 * A copy-on-write list, because the kicker thread iterates it while the test thread adds and
	 * removes books; a plain list could throw ConcurrentModificationException mid-iteration.
	 */
	private final List<AccountBook> opened = new CopyOnWriteArrayList<>();
	/** Kicks the sync threads as a "sync now" would, so no test waits 30 seconds for a pass */
	private final Thread kicker = new Thread(() -> {
		try {
			// The loop only ends when interrupt() lands, usually during the sleep, and the empty
			// catch then lets the thread finish quietly.
			for (;; Thread.sleep(100)) {
				opened.forEach(b -> b.getSyncer().interruptSyncThread());
			}
		} catch (InterruptedException e) {
		}
	});

	@BeforeEach
	void start() {
		// Set before any book opens, so any path derived from the home folder lands inside the
		// temporary folder.
		System.setProperty("user.home", dir.getPath());
		// A Thread can be started only once; this works because JUnit builds a new test instance,
		// and so a new kicker, for each test.
		kicker.start();
	}

	@AfterEach
	void close() {
		kicker.interrupt();
		// Stops every book still listed, including ones a test already stopped itself.
		opened.forEach(AccountBook::stopSyncing);
	}

	/** Opens the book folder, creating the book if there is none, as Main does */
	private AccountBookWrapper open(String name) throws Exception {
		AccountBookWrapper w = TestBooks.openWrapper(new File(dir, name));
		// Registering the book lets the kicker wake its syncer and close() stop it.
		opened.add(w.getBook());
		return w;
	}

	/** Starts syncing through the folder "sync" as Main does */
	private AccountBookWrapper sync(AccountBookWrapper w, boolean secondary) throws Exception {
		// Both devices in a test use the same folder and the password "pw", so each can read what
		// the other uploads.
		Main.startSyncing(w, new File(dir, "sync"), "pw", secondary);
		return w;
	}

	private static Account add(AccountBook book, String name) {
		return TestBooks.account(book, name, Account.AccountType.BANK);
	}

	/**
	 * The record carries an id, a name and a timestamp ts; tests pass 1000 to make a pulled change
	 * older than local edits, and 0 for new ids that conflict with nothing.
	 */
	private static SyncRecord rec(String id, String name, long ts) {
		SyncRecord r = new SyncRecord();
		r.setLabel("mod.acct");
		r.put("id", id);
		r.put("name", name);
		r.put("ts", ts);
		return r;
	}

	/** Writes records into the book's storage as a change log */
	private static void writeLog(LocalStorage s, String path, SyncRecord... recs) throws Exception {
		// Closing the sink through try-with-resources finishes the file before the syncer reads
		// it.
		try (BufferedSink out = s.openFileForWriting(path)) {
			for (SyncRecord r : recs) {
				r.writeSet(out);
			}
		}
	}

	private static Set<String> names(AccountBookWrapper w) {
		Set<String> names = new TreeSet<>();
		for (Account a : w.getBook().getAccounts()) {
			names.add(a.getAccountName());
		}
		return names;
	}

	private static void await(BooleanSupplier cond) throws InterruptedException {
		// Polls every 100 ms and fails after 60 seconds; the class-wide 150-second timeout bounds
		// the whole test.
		for (long end = System.currentTimeMillis() + 60000; !cond.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	private static StatusCode status(AccountBookWrapper w) {
		return w.getBook().getSyncStatus().getCode();
	}

	private List<String> v3() {
		List<String> logs = new ArrayList<>();
		// list() returns null while the folder does not exist yet, for example before the first
		// upload, and that case counts as no logs.
		String[] files = new File(dir, "sync/v3").list();
		for (String s : files == null ? new String[0] : files) {
			if (s.endsWith(".mdtxn")) {
				logs.add(s);
			}
		}
		return logs;
	}

	private boolean hasTrunk() {
		return v3().stream().anyMatch(s -> s.startsWith("trunk-"));
	}

	/** The bytes of a file, or of all files under a folder, as text */
	private static String text(File f) throws IOException {
		if (f.isFile()) {
			// ISO-8859-1 maps each byte to one char, so any binary content decodes and the length
			// equals the byte count.
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		}
		StringBuilder sb = new StringBuilder();
		for (File c : f.listFiles()) {
			sb.append(text(c));
		}
		return sb.toString();
	}

	@Test
	void changesAreLoggedAndReplayedAndOlderRecordsLose() throws Exception {
		AccountBookWrapper w = open("b");
		AccountBook book = w.getBook();
		String id = add(book, "Checking").getUUID();
		Account old = add(book, "Old");
		book.logRemovedItem(old);
		// The log's size before addTxns; the check below shows the new record reaches disk while
		// the log is still open.
		int logged = text(new File(dir, "b/safe/tiksync/out")).length();
		book.getSyncer().addTxns(List.of(rec(UUID.randomUUID().toString(), "Savings", 0)));
		assertTrue(text(new File(dir, "b/safe/tiksync/out")).length() > logged, "on disk before the log is closed");
		// pulled from another device: older than the change and than the deletion
		writeLog(book.getLocalStorage(), "tiksync/in/pulled.mdtxn", rec(id, "Stale", 1000), rec(old.getUUID(), "Revived", 1000));
		// Checking keeps its name and Old stays removed, because both pulled records carry ts
		// 1000; Savings has a new id, so it is simply added.
		assertEquals(Set.of("b", "Checking", "Savings"), names(w));
		book.stopSyncing();
		String log = text(new File(dir, "b/safe/tiksync/out"));
		assertTrue(log.length() > 0);
		// The account name must not appear as plain bytes in the outgoing log.
		assertFalse(log.contains("Checking"));
		for (int i = 0; i < 2; i++) { // replays the logs and saves a trunk, then reads the trunk
			w = open("b");
			assertEquals(Set.of("b", "Checking", "Savings"), names(w));
			w.getBook().stopSyncing();
		}
	}

	@Test
	void twoDevicesKeepEachOthersChanges() throws Exception {
		AccountBookWrapper a = open("a");
		add(a.getBook(), "FromA");
		a.getBook().getLocalStorage().writeFile("attach/r.txt", new Buffer().writeUtf8("receipt"));
		sync(a, false);
		// The secondary starts only after the master has saved a trunk, so it has data to pull.
		await(this::hasTrunk);
		AccountBookWrapper b = sync(open("b"), true);
		// The root named "b" disappearing shows the secondary's own data was replaced by the
		// master's.
		await(() -> names(b).contains("FromA") && !names(b).contains("b"));
		add(b.getBook(), "FromB");
		await(() -> names(a).contains("FromB"));
		assertEquals(names(a), names(b));
		await(() -> new File(dir, "b/safe/attach/r.txt").exists());
		assertEquals("receipt", b.getBook().getLocalStorage().readFile("attach/r.txt").readUtf8());
		assertTrue(text(new File(dir, "sync/" + Syncer.SYNC_INFO_FILE)).startsWith("info:"));
		assertTrue(new File(dir, "sync/" + Syncer.SYNC_KEY_TEST_FILE).exists());
		String v3 = text(new File(dir, "sync/v3"));
		// Neither an account name nor the attachment text appears as plain bytes in the uploaded
		// logs.
		assertFalse(v3.contains("FromA") || v3.contains("receipt"));
	}

	@Test
	void aSecondaryLeavesTheMastersSyncInfoInTheFolder() throws Exception {
		sync(open("a"), false);
		File info = new File(dir, "sync/" + Syncer.SYNC_INFO_FILE);
		await(() -> info.exists());
		String masterInfo = text(info);
		assertTrue(sync(open("b"), true).getBook().getSyncer().waitForRemoteData());
		// The secondary must not rewrite the info file the master wrote.
		assertEquals(masterInfo, text(info));
	}

	@Test
	void aSecondaryWithoutDataWaitsForTheMastersRootAndCurrency() throws Exception {
		// started before the master uploaded anything, then again after it did
		AccountBookWrapper first = sync(open("b"), true);
		// The folder is still empty here, yet waitForRemoteData returns true; the book is then
		// removed so the kicker stops waking it.
		assertTrue(first.getBook().getSyncer().waitForRemoteData());
		first.getBook().stopSyncing();
		opened.remove(first.getBook());
		AccountBookWrapper a = open("a");
		add(a.getBook(), "Checking");
		sync(a, false);
		await(this::hasTrunk);
		AccountBookWrapper b = sync(open("b"), true);
		await(() -> names(b).contains("Checking"));
		add(b.getBook(), "FromB");
		await(() -> names(a).contains("FromB"));
		// The master's root keeps its name after the secondary has joined.
		assertEquals("a", a.getBook().getRootAccount().getAccountName());
		assertEquals(Set.of("a", "Checking", "FromB"), names(a));
		assertEquals(names(a), names(b));
	}

	@Test
	void resyncsReplaceSecondaryDataAndResetTheFolder() throws Exception {
		AccountBookWrapper a = sync(open("a"), false);
		await(this::hasTrunk);
		AccountBookWrapper b = sync(open("b"), true);
		Syncer as = a.getBook().getSyncer();
		assertTrue(b.getBook().getSyncer().waitForRemoteData());
		assertEquals(Set.of("a"), names(b));
		// Pausing the master keeps it from pulling FromB, so its local data still lacks that
		// account when it resets the folder.
		as.pauseThread();
		await(() -> status(a) == StatusCode.PAUSED);
		add(b.getBook(), "FromB");
		// Waiting for one more log in v3 shows the secondary uploaded FromB before the reset.
		int files = v3().size();
		await(() -> v3().size() > files);
		// the master resets the folder from its own data, which lacks FromB, and the secondary follows
		as.forceResyncFromLocal();
		as.resumeThread();
		await(() -> names(b).equals(Set.of("a")));
		assertEquals(Set.of("a"), names(a));
		// After the reset the folder holds a single transaction file.
		assertEquals(1, v3().size());
	}

	@Test
	void oldLogsAreArchivedAndProcessedIncomingLogsDeleted() throws Exception {
		AccountBookWrapper w = open("b");
		add(w.getBook(), "Checking");
		LocalStorage s = w.getBook().getLocalStorage();
		writeLog(s, "tiksync/in/pulled.mdtxn", rec(UUID.randomUUID().toString(), "Savings", 0));
		w.getBook().stopSyncing();
		w = open("b");
		s = w.getBook().getLocalStorage();
		// A new trunk holds the data so far, so the older logs are no longer needed to rebuild the
		// book.
		w.getBook().getSyncer().saveNewTrunkFile(false);
		writeLog(s, "tiksync/in/new.mdtxn", rec(UUID.randomUUID().toString(), "Cash", 0));
		w.getBook().getSyncer().deleteLocalHistory();
		// The processed incoming log is deleted, while new.mdtxn, written after the trunk, is
		// kept.
		assertEquals(List.of("new.mdtxn"), s.listFiles("tiksync/in"));
		// the local log was processed three months ago
		String logName = s.listFiles("tiksync/out").get(0);
		StreamTable processed = new StreamTable();
		// 90L forces long arithmetic: 90*24*3600*1000 is 7,776,000,000, which would overflow an
		// int.
		processed.put(logName, System.currentTimeMillis() - 90L * 24 * 3600 * 1000);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		processed.writeTo(bout);
		// The backdated table makes the outgoing log count as processed long ago, so it becomes
		// old enough to archive.
		s.writeToFileAtomically(bout.toByteArray(), "tiksync/processed.dct");
		w.getBook().stopSyncing();
		w = open("b");
		s = w.getBook().getLocalStorage();
		w.getBook().getSyncer().compressLocalStorage();
		// The old outgoing log has moved into the archive, while the unprocessed incoming log is
		// left in place.
		assertEquals(List.of(), s.listFiles("tiksync/out"));
		assertEquals(List.of("new.mdtxn"), s.listFiles("tiksync/in"));
		List<String> archives = s.listFiles("archive");
		assertEquals(1, archives.size());
		try (ZipInputStream zin = new ZipInputStream(s.openFileForReading("archive/" + archives.get(0)).inputStream())) {
			assertEquals("tiksync/out/" + logName, zin.getNextEntry().getName());
		}
		w.getBook().stopSyncing();
		// Reopening still shows every account, so archiving and deleting lost no data.
		assertEquals(Set.of("b", "Checking", "Savings", "Cash"), names(open("b")));
	}

	@Test
	void changedSyncPasswordCarriesOverTheOlderFolder() throws Exception {
		AccountBookWrapper w = open("b");
		LocalStorage s = w.getBook().getLocalStorage();
		s.put("netsync.synckey", "old");
		s.put("migrated.netsync.synckey", "older");
		w.setSyncEncryptionPassword("new");
		assertEquals("new", w.getSyncEncryptionPassword());
		// The migrated key becomes the secondary password after the primary one is changed.
		assertEquals("older", w.getSecondarySyncEncryptionPassword());
		File oldFolder = new File(dir, "old");
		// A log encrypted with "older" in the old folder can only be read through the secondary
		// password.
		new EncryptedSyncFolder(new FileSyncFolder(oldFolder), MDSyncCipher.getSyncCipher("older"))
				.writeFile("v3/x.mdtxn", rec(UUID.randomUUID().toString(), "Carried", 0).getBuffer());
		// Passing the old folder as the second argument makes the book pull from it too, so
		// Carried arrives.
		w.setSyncFolder(new FileSyncFolder(new File(dir, "sync")), new FileSyncFolder(oldFolder));
		await(() -> names(w).contains("Carried"));
	}

	@Test
	void closingPushesTheLastChangeAndStopsSyncing() throws Exception {
		AccountBookWrapper a = sync(open("a"), false);
		await(this::hasTrunk);
		add(a.getBook(), "Late");
		// Stopping the master right after adding Late must still upload that change.
		a.getBook().stopSyncing();
		AccountBookWrapper b = sync(open("b"), true);
		Syncer bs = b.getBook().getSyncer();
		List<StatusCode> heard = new CopyOnWriteArrayList<>();
		bs.addSyncListener(s -> heard.add(s.getCode()));
		assertTrue(bs.waitForRemoteData());
		// The secondary sees Late, so the master pushed it while stopping.
		assertTrue(names(b).contains("Late"));
		// goneAway moves the syncer to STOPPED, and the loop below restarts it with
		// runInBackground.
		bs.goneAway();
		await(() -> status(b) == StatusCode.STOPPED);
		// The stopped thread may still be alive for a moment, and runInBackground then starts none
		await(() -> {
			bs.runInBackground();
			return status(b) != StatusCode.STOPPED;
		});
		bs.pauseThread();
		await(() -> status(b) == StatusCode.PAUSED);
		b.getBook().stopSyncing();
		assertEquals(StatusCode.STOPPED, status(b));
		// The listener must have seen each state the test drove the syncer through.
		assertTrue(heard.containsAll(List.of(StatusCode.SYNCING, StatusCode.PAUSED, StatusCode.STOPPED)), heard.toString());
	}
}
