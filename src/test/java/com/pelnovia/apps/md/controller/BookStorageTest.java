/*
 * Opens account books in temporary folders the way the application does, then checks what ends up
 * on disk and what survives a reopen: encrypted files, the user passphrase and its hint, wrong or
 * cancelled prompts, settings saved in the background, cached authentication, provisional books
 * and lookups by name, and the sync reset flag. Each test adds the books it opens to opened so
 * close can stop their syncing, and user.home points at a temporary folder for the whole class.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encrypted book files, user passphrase, local settings, provisional books, sync reset. */
class BookStorageTest {
	@TempDir static File home;
	@TempDir File dir;
	/**
	 * Books a test opened, so close can stop syncing on all of them even when the test fails
	 * partway.
	 */
	private final List<AccountBook> opened = new ArrayList<>();

	/** AccountBookUtil reads user.home once, when the class loads: set it before any test runs */
	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.getPath());
	}

	@AfterEach
	void close() {
		opened.forEach(AccountBook::stopSyncing);
		// Tests that set Main.mainObj must not leave it set for the next test.
		Main.mainObj = null;
	}

	/** A prompt answering pass (null = cancel) that remembers what it showed */
	static class Prompt implements SecretKeyCallback {
		final String pass;
		/**
		 * The data name and hint joined by '|', compared later against the book's path and current
		 * hint.
		 */
		String shown;
		/**
		 * What the code under test handed over, so a test can try passphrases against it
		 * afterwards.
		 */
		SecretKeyVerifier verifier;

		Prompt(String pass) { this.pass = pass; }
		public void setVerifier(SecretKeyVerifier v) { verifier = v; }
		public String getPassphrase(String dataName, String hint) {
			shown = dataName + "|" + hint;
			return pass;
		}
	}

	/** Opens (or creates) the book in folder f as Main does; null when the prompt was cancelled */
	private AccountBookWrapper open(File f, SecretKeyCallback prompt) throws Exception {
		AccountBookWrapper w = AccountBookWrapper.wrapperForFolder(f);
		// wrapperForFolder gives null when f holds no book yet, which is when a new-folder wrapper
		// is made.
		if (w == null) {
			w = AccountBookWrapper.createWrapperForNewFolder(f);
		}
		// A false return means the prompt was cancelled; the book is then neither loaded nor
		// recorded.
		if (!w.loadLocalStorage(prompt)) {
			return null;
		}
		assertTrue(w.loadDataModel(prompt));
		opened.add(w.getBook());
		return w;
	}

	private AccountBookWrapper reopen(AccountBookWrapper w, SecretKeyCallback prompt) throws Exception {
		// The old book stops syncing before the same root folder is opened again through a new
		// wrapper.
		w.getBook().stopSyncing();
		return open(w.getBook().getRootFolder(), prompt);
	}

	private static LocalStorage storage(AccountBookWrapper w) {
		return w.getBook().getLocalStorage();
	}

	private static Account find(AccountBook book, String name) {
		// The first account with exactly this name, or null.
		return book.getAccounts().stream().filter(a -> name.equals(a.getAccountName())).findFirst().orElse(null);
	}

	@Test
	void bookFilesAreEncryptedAndReadBackOnReopen() throws Exception {
		File f = new File(dir, "Home.pelnovia");
		AccountBookWrapper w = open(f, NO_PROMPT);
		account(w.getBook(), "Zebrafish", Account.AccountType.BANK);
		LocalStorage s = storage(w);
		s.put("note", "Zebrafish note");
		s.save();
		// both ways of writing, plain and gzipped, read back through readFile
		byte[] data = "Zebrafish data".getBytes(StandardCharsets.UTF_8);
		// Each way of writing gets one name with .gz and one without.
		String[] names = { "a/x", "a/x.gz", "a/y", "a/y.gz" };
		s.writeToFileAtomically(data, names[0]);
		s.writeToFileAtomically(data, names[1]);
		for (String n : new String[] { names[2], names[3] }) {
			try (BufferedSink out = s.openFileForWriting(n)) {
				out.write(data);
			}
		}
		// Reopening builds a new wrapper, so the values checked below must come from what was
		// saved.
		w = reopen(w, NO_PROMPT);
		s = storage(w);
		assertNotNull(find(w.getBook(), "Zebrafish"));
		assertEquals("Zebrafish note", s.getString("note", null));
		for (String n : names) {
			assertArrayEquals(data, s.readFile(n).readByteArray(), n);
		}
		s.writeUnencryptedFile("p.gz", new Buffer().writeUtf8("plain"));
		assertEquals("plain", s.readUnencrypted("p.gz").readUtf8());
		w.getBook().stopSyncing();

		// Every regular file under safe is read as ISO-8859-1, where each byte maps to one char,
		// and must not contain the marker name in plain text.
		try (Stream<Path> files = Files.walk(new File(f, "safe").toPath())) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				assertFalse(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Zebrafish"), p.toString());
			}
		}
		// the key file holds the main key wrapped: taken as it is, it does not decrypt the settings
		SyncRecord keyInfo = new SyncRecord();
		keyInfo.readSet(Okio.buffer(Okio.source(new File(f, "key"))));
		// The hex in the record's key field is used directly as an AES key, and decrypting the
		// settings with it has to throw.
		byte[] stored = StringUtils.decodeHex(keyInfo.getString("key"));
		byte[] settings = Files.readAllBytes(new File(f, "safe/settings").toPath());
		assertThrows(Exception.class, () -> new LocalStorageCipher(new SecretKeySpec(stored, "AES"),
			LocalStorageCipher.MDCipherLevel.GOOD).createDecryptCipher().doFinal(settings));
	}

	@Test
	void userPassphraseIsAskedWithItsHintAndNullGoesBackToTheBuiltInOne() throws Exception {
		File f = new File(dir, "Home.pelnovia");
		AccountBookWrapper w = open(f, NO_PROMPT);
		account(w.getBook(), "Checking", Account.AccountType.BANK);
		w.setEncryptionKey("s3cret", "first hint");
		// The hint is changed after the key; the later hint is the one the prompt must show.
		w.setEncryptionHint("pet's name");
		assertEquals("s3cret", w.getEncryptionKey());

		Prompt prompt = new Prompt("s3cret");
		w = reopen(w, prompt);
		// The prompt is given the book folder's absolute path and the current hint.
		assertEquals(f.getAbsolutePath() + "|pet's name", prompt.shown);
		assertTrue(prompt.verifier.verifySecretKey("s3cret"));
		// Passphrase checks are case-sensitive.
		assertFalse(prompt.verifier.verifySecretKey("S3cret"));
		assertEquals("s3cret", w.getEncryptionKey());
		assertEquals("pet's name", w.getEncryptionHint());
		assertNotNull(find(w.getBook(), "Checking"));

		// Clearing the key clears the hint too, and the reopen below works without the user
		// passphrase.
		w.setEncryptionKey(null, null);
		assertNull(w.getEncryptionKey());
		assertNull(w.getEncryptionHint());
		w = reopen(w, NO_PROMPT);
		assertNull(w.getEncryptionKey());
		assertNotNull(find(w.getBook(), "Checking"));
	}

	@Test
	void wrongPassphraseFailsWith1004AndCancelledPromptOpensNothing() throws Exception {
		File f = new File(dir, "Home.pelnovia");
		AccountBookWrapper w = open(f, NO_PROMPT);
		w.setEncryptionKey("s3cret", null);
		w.getBook().stopSyncing();

		AccountBookWrapper wrong = AccountBookWrapper.wrapperForFolder(f);
		// A wrong passphrase throws with code 1004 and leaves no local storage loaded.
		MDException e = assertThrows(MDException.class, () -> wrong.loadLocalStorage(new Prompt("wrong")));
		assertEquals(1004, e.getCode());
		assertNull(wrong.getBook().getLocalStorage());

		AccountBookWrapper cancelled = AccountBookWrapper.wrapperForFolder(f);
		// A null answer cancels: loadLocalStorage returns false instead of throwing.
		assertFalse(cancelled.loadLocalStorage(new Prompt(null)));
		assertNull(cancelled.getBook().getLocalStorage());
		// With no storage loaded, loadDataModel with a cancelling prompt throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> cancelled.loadDataModel(new Prompt(null)));
		// a later try with the right passphrase still opens it
		assertTrue(cancelled.loadDataModel(new Prompt("s3cret")));
		opened.add(cancelled.getBook());
	}

	@Test
	void settingsPutInLocalStorageAreSavedInTheBackgroundAndSurviveReopen() throws Exception {
		Main.mainObj = new Main();
		AccountBookWrapper w = open(new File(dir, "Home.pelnovia"), NO_PROMPT);
		// The cast picks the Object overload of put.
		storage(w).put("gui.width", (Object) 640);
		CountDownLatch saved = new CountDownLatch(1);
		// The test relies on the background thread running its tasks in order, so once this task
		// counts down, the save started by put is done.
		Main.mainObj.getBackgroundThread().runOnBackgroundThread(saved::countDown);
		// Fails instead of hanging if the background thread never reaches the task.
		assertTrue(saved.await(20, TimeUnit.SECONDS));
		w = reopen(w, NO_PROMPT);
		assertEquals(640, storage(w).getInt("gui.width", 0));
	}

	@Test
	void cachedAuthenticationIsWrittenOnlyWithUserPassphraseAndStorePasswords() throws Exception {
		AccountBookWrapper w = open(new File(dir, "Home.pelnovia"), NO_PROMPT);
		LocalStorage s = storage(w);
		s.put(AccountBookWrapper.STORE_PINS_KEY, true);
		s.cacheAuthentication("bank.a", "1");
		s.save();
		// The cached value is readable at once, whether or not it gets written.
		assertEquals("1", s.getCachedAuthentication("bank.a"));
		w = reopen(w, NO_PROMPT);
		s = storage(w);
		// With the built-in passphrase the cached value is not kept across a reopen.
		assertNull(s.getCachedAuthentication("bank.a"), "built-in passphrase");

		w.setEncryptionKey("pw", null);
		s.put(AccountBookWrapper.STORE_PINS_KEY, false);
		s.cacheAuthentication("bank.a", "1");
		s.save();
		w = reopen(w, new Prompt("pw"));
		s = storage(w);
		// With a user passphrase but storing turned off, it is not kept either.
		assertNull(s.getCachedAuthentication("bank.a"), "store_passwords off");

		s.put(AccountBookWrapper.STORE_PINS_KEY, true);
		for (String k : new String[] { "bank.a", "bank.b", "mail" }) {
			s.cacheAuthentication(k, k + "!");
		}
		// Clears by key prefix: both bank. entries go, mail stays.
		s.clearAuthenticationCache("bank.");
		s.save();
		w = reopen(w, new Prompt("pw"));
		s = storage(w);
		assertNull(s.getCachedAuthentication("bank.a"));
		assertNull(s.getCachedAuthentication("bank.b"));
		assertEquals("mail!", s.getCachedAuthentication("mail"));
	}

	@Test
	void provisionalBookIsPromotedAndFoundByName() throws Exception {
		File container = AccountBookUtil.DEFAULT_FOLDER_CONTAINER;
		// Makes sure the user.home redirect took effect before anything is written under the
		// default container.
		assertFalse(container.toPath().startsWith(System.getenv().getOrDefault("HOME", "/none")), "would write into the real home: " + container);
		AccountBookWrapper w = AccountBookWrapper.createProvisionalWrapper(null);
		File provisional = w.getBook().getRootFolder();
		// Provisional books sit directly in the default container.
		assertEquals(container, provisional.getParentFile());
		assertTrue(w.loadDataModel(NO_PROMPT));
		opened.add(w.getBook());
		account(w.getBook(), "Checking", Account.AccountType.BANK);
		w.getBook().stopSyncing();
		w.promoteFromProvisionalFile("Promoted");
		// Promotion moves the book out of its provisional folder.
		assertFalse(provisional.exists());

		AccountBookWrapper found = AccountBookWrapper.wrapperForName("Promoted");
		assertEquals(w.getBook().getRootFolder(), found.getBook().getRootFolder());
		assertNotNull(AccountBookWrapper.wrapperForName(container, "Promoted"));
		assertTrue(found.loadDataModel(NO_PROMPT));
		opened.add(found.getBook());
		assertNotNull(find(found.getBook(), "Checking"));

		// a second book promoted under the same name gets a folder of its own
		AccountBookWrapper second = AccountBookWrapper.createProvisionalWrapper(null);
		// Only local storage is loaded before this promotion, and the result must still be a valid
		// book.
		assertTrue(second.loadLocalStorage(NO_PROMPT));
		second.promoteFromProvisionalFile("Promoted");
		// The name is already taken, so the second book must end up in a different folder.
		assertNotEquals(found.getBook().getRootFolder(), second.getBook().getRootFolder());
		assertTrue(second.getBook().isValid());
	}

	@Test
	void booksAreNotCreatedOverBooksNorFoundOutsideTheContainerOrWithoutABook() throws Exception {
		File f = new File(dir, "Home.pelnovia");
		// No book exists before the first open, so open creates one.
		assertNull(AccountBookWrapper.wrapperForFolder(f));
		open(f, NO_PROMPT);
		// Creating a new-folder wrapper where a book already exists gives null.
		assertNull(AccountBookWrapper.createWrapperForNewFolder(f));
		assertNotNull(AccountBookWrapper.wrapperForFolder(f));

		File container = AccountBookUtil.DEFAULT_FOLDER_CONTAINER;
		// Names that start with a dot, climb out of the container or point into a subfolder: each
		// gets a book on disk, yet none is found by name.
		for (String name : new String[] { ".Hidden", "../Outside", "sub/Inner" }) {
			AccountBookWrapper.createWrapperForNewFolder(AccountBook.getBookFileForName(container, name)).loadLocalStorage(NO_PROMPT);
			assertNull(AccountBookWrapper.wrapperForName(name), name);
		}
		assertNull(AccountBookWrapper.wrapperForName("Nobody"));
		assertNull(AccountBookWrapper.wrapperForName(container, "Nobody"));
		assertNull(AccountBookWrapper.wrapperForName(""));
	}

	@Test
	void uuidResetGivesNewFileIdClearsSyncSettingsAndMakesMaster() throws Exception {
		AccountBookWrapper w = open(new File(dir, "Home.pelnovia"), NO_PROMPT);
		LocalStorage s = storage(w);
		// Sync settings the reset must clear, beside one it must keep.
		s.put("netsync.dropbox.fileid", "old-id");
		s.put("netsync.sync_type", "folder");
		s.put("other", "kept");
		w.setSyncEncryptionPassword("pw");
		w.setIsMasterSyncNode(false);
		s.save();
		// Set on the root account after the save; the reopen below shows it was kept.
		w.getBook().getRootAccount().setParameter("netsync.guid", "g1");
		w = reopen(w, NO_PROMPT);
		assertEquals("g1", w.getBook().getRootAccount().getParameter("netsync.guid"));
		assertFalse(w.isMasterSyncNode());

		w.getBook().stopSyncing();
		// A fresh wrapper lets the reset flag be set before the data model loads.
		w = AccountBookWrapper.wrapperForFolder(w.getBook().getRootFolder());
		w.setUUIDResetFlag(true);
		assertTrue(w.loadDataModel(NO_PROMPT));
		opened.add(w.getBook());
		String id = storage(w).getString("netsync.dropbox.fileid", null);
		// Checks twice, first on the book just loaded with the reset and then after a reopen, so
		// the reset results must also persist.
		for (int i = 0; i < 2; i++) {
			w = i == 0 ? w : reopen(w, NO_PROMPT);
			s = storage(w);
			assertNotNull(id);
			assertNotEquals("old-id", id);
			assertEquals(id, s.getString("netsync.dropbox.fileid", null));
			assertNull(s.getString("netsync.sync_type", null));
			assertNull(w.getSyncEncryptionPassword());
			assertEquals("kept", s.getString("other", null));
			assertTrue(w.isMasterSyncNode());
			assertNull(w.getBook().getRootAccount().getParameter("netsync.guid"));
		}
	}
}
