package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncDelegate;
import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStatus;
import com.zaltaria.tiksync.SyncableDoc;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * A book of accounts, kept in a folder. Every change is logged as a record through the book's
 * Syncer, which applies it back through handleNewItem, handleItemUpdated and handleItemRemoved;
 * only those change the items in memory.
 */
public class AccountBook implements SyncableDoc {
	
	/** The extension of book folders */
	public static final String BOOK_EXTENSION = ".pelnovia";
	
	private File rootFolder;
	private LocalStorage localStorage = null;
	private Syncer syncer = null;
	private final TransactionSet transactionSet = new TransactionSet(this);
	private final ReminderSet reminderSet = new ReminderSet(this);
	private final CurrencyTable currencies = new CurrencyTable(this);
	private final Map<String, SyncableItem> allSyncableItems = new ConcurrentHashMap<String, SyncableItem>();
	Account rootAccount = null;
	
	private boolean recalcBalances = true;
	private boolean finishedInitialLoad = true;
	private boolean syncMaster = true;
	private final Lock syncLock = new ReentrantLock();
	private SyncStatus syncStatus = new SyncStatus();
	private final List<Consumer<SyncStatus>> syncStatusListeners = new CopyOnWriteArrayList<Consumer<SyncStatus>>();
	
	private AccountBook(File rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	/**
	 * A new, empty item of the given record type, or null for an unknown type
	 */
	PelnoviaSyncableItem newItem(String type) {
		switch (type) {
			case "acct": return new Account(this);
			case "txn": return new ParentTxn(this);
			case "curr": return new CurrencyType(this);
			case "oltxns": return new DownloadedTxns(this);
			case "reminder": return new Reminder(this);
			case "address": return new AddressEntry(this);
			case "rptspec": return new ReportSpec(this);
			case "budget": return new Budget(this);
			case "tag": return new TxnTag(this);
			default: return null;
		}
	}
	
	////////////////////////////////////////////
	// the folder
	
	/** The book kept in the given folder, which need not hold one yet */
	public static AccountBook accountBookForFolder(File folder) {
		return new AccountBook(folder);
	}
	
	/** True if name can name a book folder in container */
	public static boolean isValidBookName(File container, String name) {
		return name != null && name.trim().length() > 0 && !name.startsWith(".")
			&& new File(container, name).getParentFile().equals(container);
	}
	
	public static File getBookFileForName(File container, String name) {
		return new File(container, name + BOOK_EXTENSION);
	}
	
	/** An unused book folder in parentFolder, named after baseName */
	public static File getUnusedFileNameWithBase(File parentFolder, String baseName) throws IOException {
		return IOUtils.getUnusedFileNameWithBaseAndExtension(parentFolder, baseName, BOOK_EXTENSION);
	}
	
	/** True if the folder holds a book: its key file or an old-format data file */
	public boolean isValid() {
		return new File(rootFolder, "key").exists() || new File(rootFolder, getRootAccountFile()).exists();
	}
	
	public File getRootFolder() {
		return rootFolder;
	}
	
	/** The folder name without the book extension */
	public String getName() {
		String name = rootFolder.getName();
		return name.endsWith(BOOK_EXTENSION) ? name.substring(0, name.length() - BOOK_EXTENSION.length()) : name;
	}
	
	public File getTemporaryFolder() {
		return new File(rootFolder, "tmp");
	}
	
	/** The name of the old-format data file in the book folder */
	public String getRootAccountFile() {
		return "root.mdinternal";
	}
	
	public void moveToFolder(File newFolder) throws IOException {
		Files.move(rootFolder.toPath(), newFolder.toPath());
		rootFolder = newFolder;
	}
	
	/** Sets the book's storage; the book's Syncer works on it */
	public void setLocalStorage(LocalStorage storage) {
		localStorage = storage;
		storage.book = this;
		syncer = new Syncer(this);
	}
	
	public LocalStorage getLocalStorage() {
		return localStorage;
	}
	
	public Syncer getSyncer() {
		return syncer;
	}
	
	////////////////////////////////////////////
	// loading
	
	/** Loads the book's items from its storage */
	public void doInitialLoad(boolean isMasterSyncNode) throws Exception {
		syncMaster = isMasterSyncNode;
		syncer.doInitialLoad();
	}
	
	/**
	 * Makes sure the book has a currency and a root account, then computes the balances. A book
	 * that is not the sync master makes neither: it waits for the master's.
	 */
	public void performPostLoadVerification() {
		CurrencyType base = currencies.getBaseType();
		if (base == null && syncMaster) {
			Currency c = null;
			try {
				c = Currency.getInstance(Locale.getDefault());
			} catch (Exception e) {  }
			if (c == null) {
				c = Currency.getInstance("USD");
			}
			base = new CurrencyType(this);
			base.setParameter("idstr", c.getCurrencyCode());
			base.setParameter("name", c.getDisplayName());
			base.setParameter("dec", String.valueOf(Math.max(0, c.getDefaultFractionDigits())));
			base.setParameter("prefix", c.getSymbol());
			base.setParameter("rate", "1");
			base.syncItem();
		}
		if (getRootAccount() == null && syncMaster) {
			Account root = new Account(this);
			root.setAccountType(Account.AccountType.ROOT);
			root.setAccountName(getName());
			root.setCurrencyType(base);
			root.syncItem();
		}
		refreshAccountBalances();
	}
	
	public boolean isFinishedInitialLoad() {
		return finishedInitialLoad;
	}
	
	/**
	 * When loading finishes the transaction set is told, its dirty flags are cleared and the
	 * balances are computed
	 */
	public void setFinishedInitialLoad(boolean finished) {
		finishedInitialLoad = finished;
		if (finished) {
			transactionSet.doneLoading();
			transactionSet.resetDirtyFlags();
			refreshAccountBalances();
		}
	}
	
	////////////////////////////////////////////
	// the data
	
	public TransactionSet getTransactionSet() {
		return transactionSet;
	}
	
	public ReminderSet getReminderSet() {
		return reminderSet;
	}
	
	public CurrencyTable getCurrencies() {
		return currencies;
	}
	
	public Account getRootAccount() {
		return rootAccount;
	}
	
	public AddressBook getAddresses() {
		return new AddressBook(this);
	}
	
	public List<Account> getAccounts() {
		List<Account> accounts = new ArrayList<Account>();
		for (PelnoviaSyncableItem item : getItemsWithType("acct")) {
			accounts.add((Account) item);
		}
		return accounts;
	}
	
	public Account getAccountByID(String id) {
		PelnoviaSyncableItem item = itemForID(id);
		return item instanceof Account ? (Account) item : null;
	}
	
	public List<PelnoviaSyncableItem> getItemsWithType(String type) {
		List<PelnoviaSyncableItem> items = new ArrayList<PelnoviaSyncableItem>();
		for (SyncableItem item : allSyncableItems.values()) {
			if (item.getSyncItemType().equals(type)) {
				items.add((PelnoviaSyncableItem) item);
			}
		}
		return items;
	}
	
	public boolean getRecalcBalances() {
		return recalcBalances;
	}
	
	/** While false, balances are not recalculated; turning it on again recalculates them */
	public void setRecalcBalances(boolean recalc) {
		boolean was = recalcBalances;
		recalcBalances = recalc;
		if (recalc && !was) {
			refreshAccountBalances();
		}
	}
	
	/**
	 * Sets each account's balances to its start balance plus its balance adjustment and adds the
	 * transactions. Skipped while loading or while recalculation is off.
	 */
	public void refreshAccountBalances() {
		if (!recalcBalances || !finishedInitialLoad) {
			return;
		}
		synchronized (this) {
			for (Account acct : getAccounts()) {
				acct.resetBalances();
			}
			transactionSet.calculateAcctBalances();
		}
	}
	
	////////////////////////////////////////////
	// logging and applying changes
	
	/** Logs the item (or the item it is part of) as added or modified */
	public void logModifiedItem(PelnoviaSyncableItem item) {
		item = item.getGroupObject();
		SyncRecord txn = new SyncRecord();
		item.itemWillSync(txn);
		txn.setLabel("mod." + item.getSyncItemType());
		addTxn(txn);
	}
	
	/** Logs the removal of the item with the item's id */
	public void logRemovedItem(PelnoviaSyncableItem item) {
		SyncRecord txn = new SyncRecord();
		txn.put("id", item.getUUID());
		txn.setLabel("del." + item.getSyncItemType());
		addTxn(txn);
	}
	
	private void addTxn(SyncRecord txn) {
		try {
			syncer.addTxn(txn);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public PelnoviaSyncableItem itemForID(String id) {
		return id == null ? null : (PelnoviaSyncableItem) allSyncableItems.get(id);
	}
	
	public Map<String, SyncableItem> getAllSyncableItems() {
		return allSyncableItems;
	}
	
	/**
	 * Currencies first, then accounts, then the rest, so that a trunk written in this order
	 * applies what the items refer to before the items
	 */
	public List<SyncableItem> allItems() {
		List<SyncableItem> items = new ArrayList<SyncableItem>(allSyncableItems.values());
		items.sort(Comparator.comparingInt(item -> item.getSyncItemType().equals("curr") ? 0 : item.getSyncItemType().equals("acct") ? 1 : 2));
		return items;
	}
	
	public SyncableItem handleNewItem(SyncRecord txn) {
		String label = txn.getLabel();
		PelnoviaSyncableItem item = newItem(label.substring(label.indexOf('.') + 1));
		if (item == null) {
			return null;
		}
		item.applyRecord(txn);
		allSyncableItems.put(item.getUUID(), item);
		item.itemApplied(true);
		return item;
	}
	
	public void handleItemUpdated(SyncableItem item, SyncRecord txn) {
		PelnoviaSyncableItem pitem = (PelnoviaSyncableItem) item;
		pitem.applyRecord(txn);
		pitem.itemApplied(false);
	}
	
	public void handleItemRemoved(String itemID) {
		PelnoviaSyncableItem item = itemForID(itemID);
		if (item != null) {
			allSyncableItems.remove(itemID);
			item.itemRemoved();
		}
	}
	
	/** Drops all items, before the synced data is applied again */
	public void resetLocalData() {
		allSyncableItems.clear();
		transactionSet.removeAll();
		rootAccount = null;
	}
	
	////////////////////////////////////////////
	// syncing
	
	public void startSyncing(SyncFolder folder, SyncDelegate delegate, boolean isMaster) {
		syncMaster = isMaster;
		syncer.setSyncFolder(folder);
		syncer.setCallback(delegate);
		syncer.runInBackground();
	}
	
	public void stopSyncing() {
		if (syncer != null) {
			syncer.stopSyncing();
		}
	}
	
	public boolean isSyncMaster() {
		return syncMaster;
	}
	
	public Lock getSyncLockObject() {
		return syncLock;
	}
	
	public boolean getShouldDownloadAllAttachments() {
		return true;
	}
	
	public SyncRecord getPublicSyncInfo() {
		SyncRecord info = new SyncRecord();
		info.setLabel("info");
		info.put("name", getName());
		return info;
	}
	
	/** Keeps the latest sync status and passes it on to the listeners */
	public void notifySyncingUpdated(SyncStatus status) {
		syncStatus = status;
		for (Consumer<SyncStatus> l : syncStatusListeners) {
			l.accept(status);
		}
	}
	
	public SyncStatus getSyncStatus() {
		return syncStatus;
	}
	
	public void addSyncStatusListener(Consumer<SyncStatus> listener) {
		syncStatusListeners.add(listener);
	}
	
	public void notifyDataReplaced() {
		refreshAccountBalances();
	}
	
	public void notifyDataUpdated() {
		refreshAccountBalances();
	}
	
	public void willApplyUpdates() {  }
	
	public void didApplyUpdates() {  }
	
	public void syncingBegan() {  }
	
	public void syncingFinished(boolean success, String errorMessage) {
		notifySyncingUpdated(new SyncStatus(success ? SyncStatus.StatusCode.OK : SyncStatus.StatusCode.STOPPED, errorMessage, 0, 0));
	}
	
	public void syncingStopping() {  }
}
