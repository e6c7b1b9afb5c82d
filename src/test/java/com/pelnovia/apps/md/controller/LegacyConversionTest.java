/*
 * Tests conversion of a book folder in the old text format. oldBook writes root.mdinternal, made
 * of "type:key=value&..." lines, plus a plain attachment. The tests open the folder through the
 * wrapper or TestBooks and compare sorted text summaries of accounts, balances, migrated items,
 * txns and reminders. A successful conversion leaves the folder holding key, safe and tmp, with
 * the original zipped in the archive directory, and reopening gives the same summary. A file
 * naming an unknown account fails to load and keeps root.mdinternal until it is corrected.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A book folder in the old format is archived, converted with its legacy data, and opens normally afterwards. */
class LegacyConversionTest {
	@TempDir File dir;
	/**
	 * Only the test thread touches this list, so a plain ArrayList is enough.
	 */
	private final List<AccountBook> opened = new ArrayList<>();

	/**
	 * The root line packs tags, addresses, a report, a budget, the sync type and a password cache,
	 * with %3D and %26 standing for '=' and '&'; the test expects all of them moved out of the
	 * root.
	 */
	static final String OLD_FILE = String.join("\n",
		"# my household book",
		"root:name=Household&currency=USD&tag.1=Vacation&tag.2=Work&addr.0.name=Ann Smith&addr.0.phone=555-0100&addr.1.name=Bob"
			+ "&report.0.name=Spending&report.0.type=txn&budget.0.name=2024&budget.0.period=monthly"
			+ "&netsync.sync_type=folder&gen.passwd_cache={ \"bank.pin\" %3D \"1234\" \"mail\" %3D \"x%26y\" }",
		"currency:idstr=USD&name=US Dollar&dec=2&prefix=$&rate=1",
		"account:id=1&name=Checking&type=bank&start=1000.00",
		"account:id=3&name=Food&type=expense",
		"account:id=4&name=Groceries&type=expense&parent=3",
		"account:id=5&name=Salary&type=income",
		"txn:id=101&account=1&date=20240105&desc=Supermarket&status=cleared&split.0.account=4&split.0.amount=52.10&tagids=1,2",
		"txn:id=102&account=5&date=20240131&desc=January pay&split.0.account=1&split.0.amount=2000",
		"reminder:desc=Rent&date=20240101&repeat=monthly&txn.account=1&txn.desc=Rent&txn.split.0.account=3&txn.split.0.amount=800",
		"");

	@BeforeEach
	void home() {
		System.setProperty("user.home", dir.getPath());
	}

	@AfterEach
	void close() {
		opened.forEach(AccountBook::stopSyncing);
	}

	private File oldBook(String data) throws Exception {
		File f = new File(dir, "Household.pelnovia");
		// mkdirs creates attach/2014 before either file is written into the folder.
		new File(f, "attach/2014").mkdirs();
		Files.writeString(new File(f, "root.mdinternal").toPath(), data);
		Files.writeString(new File(f, "attach/2014/receipt.txt").toPath(), "Zebrafish receipt");
		return f;
	}

	/** Accounts with balances, the migrated items, txns with their tags, reminders with their txns */
	private static String summary(AccountBook book) {
		TreeSet<String> s = new TreeSet<>();
		for (Account a : book.getAccounts()) {
			if (a.getAccountType() != Account.AccountType.ROOT) {
				s.add(a.getFullAccountName() + "=" + a.getBalance());
			}
		}
		for (String type : new String[] { "address", "rptspec", "budget", "tag" }) {
			for (PelnoviaSyncableItem i : book.getItemsWithType(type)) {
				// The nested defaults pick phone, else type, else period, else empty, giving each
				// item type one detail field.
				s.add(type + ":" + i.getParameter("name") + "," + i.getParameter("phone", i.getParameter("type", i.getParameter("period", ""))));
			}
		}
		for (PelnoviaSyncableItem t : book.getItemsWithType("txn")) {
			// A converted txn should carry its tag names in tags, joined by a tab, and no longer
			// have tagids.
			s.add("txn:" + ((ParentTxn) t).getDescription() + "," + t.getParameter("tags") + "," + t.getParameter("tagids"));
		}
		for (Reminder r : book.getReminderSet().getAllReminders()) {
			s.add("reminder:" + r.getDescription() + "," + r.getTransaction().getSplit(0).getAccount().getAccountName());
		}
		Account root = book.getRootAccount();
		// After migration each of these root keys is expected to read null.
		for (String key : new String[] { "addr.0.name", "report.0.name", "budget.0.name", "tag.1", "gen.passwd_cache" }) {
			s.add("root:" + key + "=" + root.getParameter(key));
		}
		return String.join("\n", s);
	}

	@Test
	void oldFormatFolderIsArchivedConvertedAndReopensNormally() throws Exception {
		File f = oldBook(OLD_FILE);
		AccountBookWrapper w = AccountBookWrapper.wrapperForFolder(f);
		assertTrue(w.loadLocalStorage(NO_PROMPT));
		assertTrue(w.loadDataModel(NO_PROMPT));
		opened.add(w.getBook());

		TreeSet<String> zipped = new TreeSet<>();
		// The original folder is zipped under the name Household.pelnovia.zip in the archive
		// directory.
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(Common.getArchiveDirectory(), "Household.pelnovia.zip")))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
				zipped.add(e.getName());
			}
		}
		// The zip holds the original files but not the newly created key.
		assertTrue(zipped.contains("root.mdinternal") && zipped.contains("attach/2014/receipt.txt") && !zipped.contains("key"), zipped.toString());
		// Sorted, the converted folder holds exactly key, safe and tmp; root.mdinternal and the
		// plain attach folder are gone.
		assertArrayEquals(new String[] { "key", "safe", "tmp" }, new TreeSet<>(List.of(f.list())).toArray());
		LocalStorage storage = w.getBook().getLocalStorage();
		assertEquals("Zebrafish receipt", storage.readFile("attach/2014/receipt.txt").readUtf8());
		// The attachment reads back through storage, but its bytes under safe do not contain the
		// plain text.
		assertFalse(Files.readString(new File(f, "safe/attach/2014/receipt.txt").toPath(), StandardCharsets.ISO_8859_1).contains("Zebrafish"));
		assertEquals("folder", storage.getString("netsync.sync_type", null));
		assertEquals("1234", storage.getCachedAuthentication("bank.pin"));
		// The escaped %26 in the cache decodes to '&'.
		assertEquals("x&y", storage.getCachedAuthentication("mail"));

		String expected = String.join("\n",
			"Checking=294790", "Food:Groceries=5210", "Food=0", "Salary=-200000",
			"address:Ann Smith,555-0100", "address:Bob,", "budget:2024,monthly",
			"reminder:Rent,Food",
			"root:addr.0.name=null", "root:budget.0.name=null", "root:gen.passwd_cache=null", "root:report.0.name=null", "root:tag.1=null",
			"rptspec:Spending,txn", "tag:Vacation,", "tag:Work,",
			"txn:January pay,null,null", "txn:Supermarket,Vacation\tWork,null");
		// Checking: start 100000, minus 5210 for Supermarket, plus 200000 for pay, gives 294790;
		// Salary, the source of the pay, ends at -200000.
		assertEquals(expected, summary(w.getBook()));

		w.getBook().stopSyncing();
		// Reopening the converted folder must give the same summary.
		assertEquals(expected, summary(TestBooks.open(f)));
	}

	/** The accounts other than the root with their balances */
	private static String balances(AccountBook book) {
		TreeSet<String> s = new TreeSet<>();
		for (Account a : book.getAccounts()) {
			if (a.getAccountType() != Account.AccountType.ROOT) {
				s.add(a.getAccountName() + "=" + a.getBalance());
			}
		}
		return String.join(" ", s);
	}

	@Test
	void oldFileNamingAnUnknownAccountIsNotConvertedNorRemovedUntilCorrected() throws Exception {
		// The txn names account 9, which no account line defines.
		String data = "currency:idstr=USD&dec=2&rate=1\naccount:id=1&name=Checking\naccount:id=2&name=Food&type=expense\n"
			+ "txn:id=7&account=9&date=20240105&split.0.account=2&split.0.amount=5\n";
		File f = oldBook(data);
		AccountBookWrapper w = AccountBookWrapper.wrapperForFolder(f);
		// Loading fails, and the old file below must survive so the data can still be corrected.
		assertFalse(w.loadDataModel(NO_PROMPT));
		w.getBook().stopSyncing();
		assertTrue(new File(f, "root.mdinternal").exists());

		Files.writeString(new File(f, "root.mdinternal").toPath(), data.replace("account=9", "account=1"));
		AccountBook book = TestBooks.open(f);
		opened.add(book);
		// With the txn on Checking, the split moves 5.00: Food gets 500 cents and Checking -500.
		assertEquals("Checking=-500 Food=500", balances(book));
		// Once conversion succeeds, the old-format file is removed.
		assertFalse(new File(f, "root.mdinternal").exists());
	}

	@Test
	void accountsNamedByParametersAndTheLoanFlagReachTheAutoCommit() throws Exception {
		// Both reminders are dated yesterday, so they are already due when autoCommitReminders
		// runs.
		int yesterday = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -1);
		AccountBook book = TestBooks.open(oldBook(String.join("\n",
			"root:currency=USD&use_vat=y",
			"currency:idstr=USD&dec=2&rate=1",
			"account:id=1&name=Checking",
			"account:id=2&name=VAT&type=liability",
			"account:id=3&name=Books&type=expense&vat_rate=25&vat_acct=2",
			"account:id=4&name=Mortgage&type=loan&start=-1200&interest_rate=10&pmt_amount=30000&escrow_amount=5000&interest_acct=5&escrow_acct=6",
			"account:id=5&name=Interest&type=expense",
			"account:id=6&name=Escrow&type=asset",
			"reminder:desc=Books&date=" + yesterday + "&autocommit=0&txn.account=1&txn.split.0.account=3&txn.split.0.amount=125",
			"reminder:desc=Loan&date=" + yesterday + "&repeat=monthly&autocommit=0&loan=true&txn.account=1&txn.split.0.account=4&txn.split.0.amount=1")));
		opened.add(book);
		// In cents: Checking pays 12500 + 30000 + 5000 = 47500; Mortgage goes from -120000 up by
		// the principal 30000 - 1000 = 29000 to -91000; Books and VAT split the 12500 as 10000 and
		// 2500.
		book.getReminderSet().autoCommitReminders();
		// 125 with 25% VAT; the loan's 300 payment: interest 1200 * 10% / 12, principal the rest, and escrow
		assertEquals("Books=10000 Checking=-47500 Escrow=5000 Interest=1000 Mortgage=-91000 VAT=2500", balances(book));
	}
}
