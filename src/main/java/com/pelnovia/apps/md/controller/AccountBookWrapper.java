/*
 * Ties an account book to an encrypted on-disk store of settings and files, to the record holding
 * its master key, and to its sync folders. loadLocalStorage has to run first: it reads or creates
 * the key file in the book's root folder and unlocks the master key, asking the callback for a
 * passphrase when the record says so. It then builds a LocalStorageWrapper, whose file methods
 * encrypt and decrypt through the shared cipher under the "safe" subfolder. loadDataModel builds
 * on that: it converts an old-format root account file when one exists and otherwise just performs
 * the book's initial load. setSyncFolder wraps folders in EncryptedSyncFolder using passwords read
 * from the loaded storage, and key changes go through saveKeyInfo, which keeps a ".previous" copy
 * while the key file is rewritten.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ReportSpecManager;
import com.zaltaria.tiksync.SyncDelegate;
import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStatus;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.CountingSource;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileOpeningContext;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.DocumentFolderSyncer;
import com.pelnovia.apps.md.controller.sync.EncryptedSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.CipherSink;
import okio.CipherSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an AccountBook together with its encrypted local storage, key info and sync folders.
 */
public class AccountBookWrapper {

    private static final boolean COMPRESS = false;
    /**
     * When true, the key record's master key is protected by DEFAULT_PASSPHRASE unless the user
     * set their own; when false, an empty passphrase would be used in its place.
     */
    private static final boolean ENCRYPT = true;
    /**
     * Passphrase that encrypts the master key inside the key file whenever the record's "userpass"
     * entry is false, both for newly created keys and when setEncryptionKey is given null.
     */
    private static final String DEFAULT_PASSPHRASE = "Microph0ne Check Micr0phone Check, baby one 2 1 two";
    /**
     * Boolean entry in the key record; true means the stored master key can only be unlocked with
     * a passphrase obtained from the SecretKeyCallback.
     */
    private static final String USE_USER_PASSWORD_KEY = "userpass";
    /**
     * Local storage entry holding the primary sync password read by getSyncEncryptionPassword and
     * written by setSyncEncryptionPassword.
     */
    private static final String NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey";
    /**
     * Local storage entry holding the password used for the secondary sync folder, checked before
     * falling back to the primary entry.
     */
    private static final String NETSYNC_MIGRATED_ENCRYPT_KEY_KEY = "migrated.netsync.synckey";
    /**
     * Resolves to the same storage key as NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, so both removals in
     * setSyncEncryptionPassword act on one entry.
     */
    private static final String NETSYNC_OVERWRITTEN_ENCRYPT_KEY_KEY = NETSYNC_MIGRATED_ENCRYPT_KEY_KEY;

    public static final String SAFE_SUBFOLDER_NAME = "safe";
    /**
     * Temporary area inside the safe folder; cleanTemporaryFiles deletes and recreates it on every
     * first load of local storage.
     */
    public static final String SAFE_TMP_SUBFOLDER_NAME = "safe/tmp";

    /**
     * Name of the encrypted settings file inside the safe folder; the legacy archive filter also
     * skips any entry with this name.
     */
    public static final String LOCAL_SETTINGS_FILENAME = "settings";
    /**
     * Read by getEncryptionLevel from storageInfo, which falls back to "des" when the entry is
     * absent.
     */
    public static final String CRYPTO_LEVEL_KEY = "md.crypto_level";
    public static final String STORE_PINS_KEY = "store_passwords";
    /**
     * Root account parameter that held the authentication cache in the legacy format;
     * updateLegacyData moves its entries into local storage and then removes it.
     */
    public static final String PASSWD_CACHE_KEY = "gen.passwd_cache";
    /**
     * save writes the authentication cache to disk only when this setting is true and the key
     * record is in user-password mode.
     */
    public static final String STORE_PINS_PARAM = STORE_PINS_KEY;

    /**
     * Stored as a string through put; getBoolean defaults to true, so a book that never set it
     * acts as the master sync node.
     */
    private static final String IS_MASTER_NODE_KEY = "_is_master_node";
    private static final String USER_PASSWORD_HINT_KEY = "hint";
    /**
     * Used both as the file name of the key record in the book root and as the record entry
     * holding the hex-encoded, encrypted master key.
     */
    private static final String ENCRYPTION_KEY_KEY = "key";

    private AccountBook book;
    private ReportSpecManager reportSpecManager = null;
    /**
     * Kept non-null: setPublicMetaInfo replaces a null argument with an empty table.
     */
    private StreamTable publicMetaInfo = new StreamTable();
    /**
     * Only getEncryptionLevel reads this record, for the crypto level entry.
     */
    private SyncRecord storageInfo  = new SyncRecord();
    /**
     * Holds the folder after wrapping in EncryptedSyncFolder when syncing is enabled; null makes
     * updateSyncState stop syncing.
     */
    private AbstractSyncFolder syncFolder = null;
    private AbstractSyncFolder secondarySyncFolder = null;

    /**
     * Guards key record rewrites; it is a different monitor from the one the synchronized methods
     * use, so setEncryptionKey and saveKeyInfo do not wait on loadLocalStorage or the sync
     * password methods.
     */
    private Object encryptionKeyLock = new Object();
    /**
     * Created lazily by getOpeningContext and then reused for the life of this wrapper.
     */
    private FileOpeningContext openingContext = null;

    /**
     * Passed to every key derivation and cipher construction here; this file never reassigns it,
     * so keys written and read always use the same level.
     */
    private LocalStorageCipher.MDCipherLevel cipherLevel = LocalStorageCipher.MDCipherLevel.GOOD;
    /**
     * Built from the master key in loadLocalStorage before the storage is created, because
     * LocalStorageWrapper encrypts and decrypts every protected file through it.
     */
    private LocalStorageCipher cipher = null;
    private LocalStorageWrapper storage = null;
    /**
     * Decrypted master key; setEncryptionKey re-encrypts its encoded bytes, so it must be loaded
     * before that call.
     */
    private SecretKey key = null;
    /**
     * Passphrase that unlocked the master key; getEncryptionKey exposes it only in user-password
     * mode.
     */
    private String passphrase = null;
    /**
     * Parsed contents of the key file; replaced as a whole by saveKeyInfo and loadLocalStorage
     * rather than edited in place.
     */
    private SyncRecord keyInfo = new SyncRecord();

    /** When set, resetSyncInfoIfNecessary() clears the sync identity and settings. */
    private boolean needSyncUUIDReset = false;

    /**
     * The static factories below call this once they have a book; local storage is not loaded
     * until loadLocalStorage runs.
     */
    AccountBookWrapper(AccountBook book) {
        this.book = book;
    }

    public AccountBook getBook() {
        return book;
    }

    public boolean isMasterSyncNode() {
        // Requires loadLocalStorage to have set storage; calling it earlier throws a
        // NullPointerException.
        return storage.getBoolean(IS_MASTER_NODE_KEY, true);
    }


    public void setIsMasterSyncNode(boolean isMasterSyncNode) {
        storage.put(IS_MASTER_NODE_KEY, isMasterSyncNode);
    }

    public void setNeedsResetFromSyncFolder() throws Exception {
        // Creates an empty, encrypted marker file named by Syncer.FORCE_PULL_RESYNC_FILE in the
        // safe folder, written atomically.
        storage.writeToFileAtomically(new byte[0], Syncer.FORCE_PULL_RESYNC_FILE);
    }

    public AbstractSyncFolder getSyncFolder() {
        return syncFolder;
    }

    /**
     * Syncing counts as enabled only for a non-null folder whose type ID is not "none"; when it is
     * disabled, both folders are stored exactly as given, without encryption wrapping.
     */
    public void setSyncFolder(AbstractSyncFolder newSyncFolder, AbstractSyncFolder secondarySyncFolder) throws Exception {
        boolean syncingEnabled = newSyncFolder != null && !newSyncFolder.getSyncTypeID().equals("none");

        if(syncingEnabled) {
            if(secondarySyncFolder != null) {
                // The secondary folder is encrypted with the secondary password, which may differ
                // from the primary one after a migration.
                MDSyncCipher cipher = MDSyncCipher.getSyncCipher(getSecondarySyncEncryptionPassword());
                secondarySyncFolder = new EncryptedSyncFolder(secondarySyncFolder, cipher);
            }

            MDSyncCipher syncCipher = MDSyncCipher.getSyncCipher(getSyncEncryptionPassword());
            newSyncFolder = new EncryptedSyncFolder(newSyncFolder, syncCipher);
            // createParents is called on the encrypted wrapper, so the folder structure is
            // prepared through the same object that sync will use.
            newSyncFolder.createParents();
        }

        this.syncFolder = newSyncFolder;
        this.secondarySyncFolder = secondarySyncFolder;

        // Starts or stops syncing on the book to match the folder just stored.
        updateSyncState();
    }

    public void setSyncFolder(AbstractSyncFolder newSyncFolder) throws Exception {
        setSyncFolder(newSyncFolder, null);
    }

    private void updateSyncState() throws Exception {
        if(syncFolder != null) {

            // The master-node flag is read at this moment, so changing it later does not affect an
            // already started sync until updateSyncState runs again.
            getBook().startSyncing(syncFolder, new DesktopBookSyncer(), isMasterSyncNode());
        } else {
            getBook().stopSyncing();
        }
    }

    /* Sync delegate that hands post-sync processing over to the DocumentFolderSyncer. */
    private class DesktopBookSyncer implements SyncDelegate {
        /**
         * Created once per delegate; each post-sync pass reuses it.
         */
        private DocumentFolderSyncer oldSyncer;
        public DesktopBookSyncer() {
            oldSyncer = new DocumentFolderSyncer(AccountBookWrapper.this);
        }

        /**
         * No work is done before a sync pass.
         */
        public void performPreSyncProcessing(SyncStorage syncStorage, SyncFolder syncFolder) {

        }

        public void performPostSyncProcessing(SyncStorage localStorage, SyncFolder syncFolder) {
            // Reads the outer wrapper's secondary folder at call time, so a folder replaced by
            // setSyncFolder is used from the next pass onward.
            oldSyncer.performSyncing((AbstractSyncFolder) syncFolder, AccountBookWrapper.this.secondarySyncFolder);
        }

        public boolean shouldSyncAttachments() {
            return true;    // todo: use setting instead
        }

        public boolean shouldKeepTxnFiles() {
            return true;
        }

        /**
         * The null check guards the notification when the book is not available.
         */
        public void syncStatusChanged(SyncStatus status) {
            AccountBook book = getBook();
            if(book != null) {
                book.notifySyncingUpdated(status);
            }
        }
    }

    /**
     * Falls back to the secondary chain when no primary entry exists; because that chain ends at
     * the primary entry again, an empty store yields null.
     */
    public synchronized String getSyncEncryptionPassword() {
        return storage.getString(NETSYNC_ENCRYPT_KEY_KEY, getSecondarySyncEncryptionPassword());
    }

    /**
     * Checks the migrated entry with getStr, then with getString, and only then the primary entry.
     * For example, with only the primary entry set to "abc", both the primary and the secondary
     * password resolve to "abc".
     */
    synchronized String getSecondarySyncEncryptionPassword() {
        // check migrated sync key
        String pass = storage.getStr(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null);
        if(pass == null) {
            pass = storage.getString(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null);
            if(pass == null) {
                // if we couldn't find that either, fall back to the primary sync key
                pass = storage.getStr(NETSYNC_ENCRYPT_KEY_KEY, null);
            }
        }
        return pass;
    }

    /**
     * Both old values are read before the new one is written; when they are equal, the separate
     * secondary entry is dropped so the secondary password follows the new primary one. The calls
     * nest safely, since synchronized methods can re-enter on the same thread.
     */
    public synchronized void setSyncEncryptionPassword(String newSyncPassword) {
        String oldSecondaryPass = getSecondarySyncEncryptionPassword();
        String oldPrimaryPass = getSyncEncryptionPassword();
        if(oldSecondaryPass != null && oldPrimaryPass != null &&
                oldSecondaryPass.equals(oldPrimaryPass)) {
            // if primary and secondary passwords are the same,
            // the secondary password is no longer needed, so remove it.
            storage.remove(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY);
            storage.remove(NETSYNC_OVERWRITTEN_ENCRYPT_KEY_KEY);
        }
        storage.put(NETSYNC_ENCRYPT_KEY_KEY, newSyncPassword);
    }

    /**
     * Uses the same test as setSyncFolder: a folder must exist and its type ID must not be "none".
     */
    public boolean isSyncingEnabled() {
        return syncFolder != null && !syncFolder.getSyncTypeID().equals("none");
    }

    /**
     * The callback is only used on the first call; later calls return the cached context even if
     * given a different callback.
     */
    private FileOpeningContext getOpeningContext(SecretKeyCallback callback) {
        if(openingContext != null) {
            return openingContext;
        }
        return openingContext = new FileOpeningContext(this, callback);
    }



    /**
     * Set only after local storage loads successfully, so a failed or refused load can be retried.
     */
    private boolean loadedLocal = false;

    public synchronized boolean loadLocalStorage(SecretKeyCallback callback) throws Exception {
        // Copies the application's debug flag into the sync library before any sync objects are
        // created.
        Syncer.DEBUG = Main.DEBUG;

        if(loadedLocal) {
            return true;
        }
        System.err.println("loading dataset: " +  book.getRootFolder().getAbsolutePath());

        // The key record lives directly in the book root, outside the encrypted safe folder,
        // because it is needed to create the cipher.
        File keyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY);
        if(keyFile.exists()) {
            BufferedSource fin = null;
            try {
                fin = Okio.buffer(Okio.source(keyFile));
                // readSet fills the existing keyInfo record from the key file.
                keyInfo.readSet(fin);
            } finally {
                if(fin != null) {
                    fin.close();
                }
            }

            // A leftover backup from an interrupted saveKeyInfo is discarded once the current key
            // file has been read.
            File prevKeyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY + ".previous");
            if(prevKeyFile.exists()) {
                // if there exists another key store, remove it
                // this file shouldn't exist, it would be left around if an app crashed
                // during the process of writing out a keyInfo change
                // TODO: add disaster recovery that ensures the existance of valid files
                prevKeyFile.delete();
            }


        }
        boolean needsPostCryptoMigration = false;
        String keyString = keyInfo.getString(ENCRYPTION_KEY_KEY, null);
        // No stored key means a new book: a random master key is generated and encrypted under a
        // key derived from the default passphrase. The record is written to disk before any field
        // changes, so a failed write leaves this wrapper untouched.
        if(keyString == null) {
            SecretKey newKey = LocalStorageCipher.generateNewMainKey(cipherLevel);
            String newPassphrase;
            if(ENCRYPT) {
                newPassphrase = DEFAULT_PASSPHRASE;
            } else {
                newPassphrase = "";
            }
            SecretKey metaKey = LocalStorageCipher.keyFromPassword(newPassphrase.toCharArray(), cipherLevel);
            LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);

            SyncRecord newKeyInfo = new SyncRecord();
            // Copying the existing entries first keeps anything already in the key file alongside
            // the new key.
            newKeyInfo.putAll(keyInfo);
            // Stored as a hex string of the encrypted encoded key, which is what the else branch
            // decodes with decodeHex.
            newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(newKey.getEncoded()), false));
            newKeyInfo.put(USE_USER_PASSWORD_KEY, false);
            IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);

            cipher = new LocalStorageCipher(newKey, cipherLevel);
            keyInfo = newKeyInfo;
            passphrase = newPassphrase;
            key = newKey;

            needsPostCryptoMigration = true;
        } else {
            // A stored key is decrypted with the default passphrase unless the record marks it as
            // protected by a user passphrase.
            byte[] encryptedKeyBytes = StringUtils.decodeHex(keyString);
            String newPassphrase = "";
            if(ENCRYPT) {
                newPassphrase = DEFAULT_PASSPHRASE;
            }
            if(keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)) {
                String dataName;
                // The name shown to the user is the book name for books in internal storage,
                // otherwise the folder's absolute path.
                if(AccountBookUtil.isWithinInternalStorage(book)) {
                    dataName = book.getName();
                } else {
                    dataName = book.getRootFolder().getAbsolutePath();
                }
                // Giving the callback a verifier lets it test a typed passphrase against the
                // encrypted key before returning it.
                callback.setVerifier(new PassphraseVerifier(encryptedKeyBytes));
                newPassphrase = callback.getPassphrase(dataName, keyInfo.getString(USER_PASSWORD_HINT_KEY, null));
                // A null passphrase ends the load with false; loadedLocal stays false and storage
                // is not created, so a later call prompts again.
                if(newPassphrase == null) {
                    return false;
                }
            }
            try {
                // Any failure to decrypt the key or build the cipher, such as a wrong passphrase,
                // is rethrown as MDException 1004 carrying the original exception's text.
                key = LocalStorageCipher.encryptionKeyFromBytesAndPassword(encryptedKeyBytes, newPassphrase.toCharArray(), cipherLevel);
                cipher = new LocalStorageCipher(key, cipherLevel);
            } catch(Exception e) {
                throw new MDException(1004, String.valueOf(e));
            }
            passphrase = newPassphrase;
        }
        // Must come after the cipher is set, because the constructor's reload decrypts the
        // settings file with it.
        storage = new LocalStorageWrapper(book, callback);

        // Clears the book's temporary folder and safe/tmp before the book starts using the
        // storage.
        storage.cleanTemporaryFiles();

        book.setLocalStorage(storage);

        // note at this point, we haven't checked if we need to load from sync,
        // if other instances of MD have other data in their file
        loadedLocal = true;
        return true;
    }

    /**
     * Accepts a passphrase if the master key decrypts under it and a cipher can be built from the
     * result; any exception counts as a rejection and is logged.
     */
    private class PassphraseVerifier implements SecretKeyVerifier {

        private final byte[] encryptedKeyBytes;

        PassphraseVerifier(byte[] encryptedKeyBytes) {
            this.encryptedKeyBytes = encryptedKeyBytes;
        }

        @Override
        public boolean verifySecretKey(String secretKey) {
            try {
                SecretKey key = LocalStorageCipher.encryptionKeyFromBytesAndPassword(encryptedKeyBytes, secretKey.toCharArray(), cipherLevel);
                new LocalStorageCipher(key, cipherLevel);
                return true;
            } catch(Exception e) {
                System.err.println("exception checking passphrase: " + e);
                return false;
            }
        }
    }

    /**
     * Runs only when setUUIDResetFlag(true) was called. It gives the book a fresh random file ID,
     * removes the sync type, path, key and GUID settings, and makes this node the master. The same
     * names are then removed from the root account's parameters.
     */
    void resetSyncInfoIfNecessary() {
        if(needSyncUUIDReset) {
            System.err.println("loading archive file. resetting sync uuid");
            storage.put("netsync.dropbox.fileid", UUID.randomUUID());
            storage.remove("netsync.sync_type");
            storage.remove("netsync.subpath");
            storage.remove("netsync.dropbox_enabled");
            storage.remove("netsync.synckey");
            storage.remove("ext.netsync.settings");
            storage.remove("netsync.guid");
            storage.remove("migrated.netsync.dropbox.fileid");
            storage.remove("migrated.netsync.synckey");

            // put also schedules a background save, but the explicit save below writes the
            // settings before the root account is changed.
            setIsMasterSyncNode(true);

            storage.save();
			/* Make sure legacy values are removed from the root account as well. */
            Account root = book.getRootAccount();
            if(root != null) {
                root.removeParameter("netsync.dropbox.fileid");
                root.removeParameter("netsync.sync_type");
                root.removeParameter("netsync.subpath");
                root.removeParameter("netsync.dropbox_enabled");
                root.removeParameter("netsync.synckey");
                root.removeParameter("ext.netsync.settings");
                root.removeParameter("netsync.guid");
                root.removeParameter("migrated.netsync.dropbox.fileid");
                root.removeParameter("migrated.netsync.synckey");
            }
        }
    }

    private boolean loadedModel = false;

    /**
     * Idempotent once it succeeds. A false result means the legacy conversion failed; loadedModel
     * stays false and the legacy files are kept.
     */
    public synchronized boolean loadDataModel(SecretKeyCallback callback) throws Exception {
        if(loadedModel) {
            return true;
        }

        // The return value is ignored; if the first local load was refused, storage is still null
        // and the check below throws instead.
        loadLocalStorage(callback);
        if(storage == null) {
            throw new IllegalStateException("Attempting to load Pelnovia data model before local storage initialised");
        }

        // An old-format root account file in the book root triggers the one-time conversion to the
        // new model.
        File legacyFile = new File(book.getRootFolder(), book.getRootAccountFile());
        if(legacyFile.exists()) {
            // this file is in the old format, need to load it into this model
            // if we're loading a recovery archive, we
            // need to make sure we stop any potential sync activity
            setIsMasterSyncNode(true);

            // archive the existing data (except the key and local settings) before converting it
            File archiveFile = IOUtils.getUnusedFileNameWithBaseAndExtension(Common.getArchiveDirectory(),
                    book.getName(), ".pelnovia.zip");
            archiveFile.getParentFile().mkdirs();
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(archiveFile));
            try {
                // Every entry is archived except those named like the key record or the local
                // settings file.
                IOUtils.zipRecursively(zout, book.getRootFolder(), new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if(name.equals(ENCRYPTION_KEY_KEY)) {
                            return false;
                        }
                        if(name.equals(LOCAL_SETTINGS_FILENAME)) {
                            return false;
                        }
                        return true;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace(System.err);
                throw new MDException("Unable to archive existing data");
            } finally {
                zout.close();
            }

            // safely move the files to their corresponding locations
            migrateFilesIntoProtection(storage);
            storage.save();

            // clear out any older tiksync info that was potentially loaded earlier
            IOUtils.deleteFolder(new File(storage.getSafeFolder(), "tiksync"));

            // The book gets an initial load before the legacy records are read into it.
            book.doInitialLoad(isMasterSyncNode());
            if(!loadLegacyFile(legacyFile, getOpeningContext(callback))) {
                System.err.println("there was a problem loading the legacy data file.  bailing out");
                return false;
            }
            book.performPostLoadVerification();

            // if loading a legacy file, we've now upgraded
            // let's remove the old files
            System.err.println("removing old format files and attachments (don't worry, they're zipped up in the archive folder)");
            // Old-format files are only deleted after loadLegacyFile succeeded and the post-load
            // check ran; the zip archive still holds copies.
            legacyFile.delete();
            IOUtils.deleteFolder(new File(book.getRootFolder(), "attach"));
            IOUtils.deleteFolder(new File(book.getRootFolder(), "checkpt"));
            IOUtils.deleteFolder(new File(book.getRootFolder(), "data"));
            // Matches names containing ".mdinternal" after their first character; indexOf returns
            // 0 for a name starting with it, so such a name is not matched.
            File[] furtherFilesToDelete = book.getRootFolder().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.indexOf(".mdinternal") > 0;
                }
            });
            for (File f : furtherFilesToDelete) {
                f.delete();
            }
        } else {
            book.doInitialLoad(isMasterSyncNode());
            book.performPostLoadVerification();
        }
        // Runs on both the legacy and the normal path, after the book has loaded, since it also
        // edits the root account.
        resetSyncInfoIfNecessary();
        loadedModel = true;
        return true;
    }

    /**
     * The opening context doubles as the SecretKeyCallback for loadLocalStorage, which returns at
     * once if storage is already loaded.
     */
    public boolean loadLegacyFile(File legacyFile, FileOpeningContext callback) throws Exception {
        loadLocalStorage(callback);

        // The finished flag is reset in the finally block, so it returns to true even when reading
        // returns null or throws.
        book.setFinishedInitialLoad(false);
        try {
            Account newRoot = FileUtils.readAccountsFromFile(legacyFile, callback);
            if(newRoot == null) {
                return false;
            }
            book.performPostLoadVerification();
            updateLegacyData();

            // The converted data is marked to be pushed from local storage, so the sync folder is
            // rebuilt from the converted book.
            book.getSyncer().forceResyncFromLocal();
        } finally {
            book.setFinishedInitialLoad(true);
        }
        return true;
    }

    /**
     * Each listed name is a path relative to the book root that is moved into encrypted storage
     * under the same relative name.
     */
    private void migrateFilesIntoProtection(LocalStorageWrapper storage) throws Exception {
        String[] thingsToProtect = new String[] {
                "attach",
        };
        System.err.println("migrating files into protected storage");
        for (String toProtect : thingsToProtect) {
            File f = new File(book.getRootFolder(), toProtect);
            migrateIntoProtection(f, storage, toProtect);
        }
    }

    /**
     * Walks the tree and builds slash-joined names: root/attach/2/x.jpg is written to the
     * encrypted store as "attach/2/x.jpg" and then deleted from the book root.
     */
    private void migrateIntoProtection(File f, LocalStorageWrapper storage, String thingToProtect) throws Exception {
        if(!f.exists()) {
            return;
        }
        if(f.isDirectory()) {
            System.err.println("migrating folder " + thingToProtect + " into protected storage");
            for(String s : f.list()) {
                migrateIntoProtection(new File(f, s), storage, thingToProtect + "/" + s);
                f.delete();
            }
        } else {
            System.err.print("migrating " + thingToProtect + " into protected storage... ");
            // The source is closed by try-with-resources, and the plain file is deleted only after
            // writeFile returns without an exception.
            try (CountingSource countIn = new CountingSource(Okio.source(f))) {

                storage.writeFile(thingToProtect, Okio.buffer(countIn));
                f.delete();
            }
            System.err.println("done");
        }
    }



    public StreamTable getPublicMetaInfo() {
        return publicMetaInfo;
    }

    /**
     * A null argument becomes an empty table, so getPublicMetaInfo never returns null.
     */
    public void setPublicMetaInfo(StreamTable newMetaInfo) {
        if(newMetaInfo == null) {
            newMetaInfo = new StreamTable();
        }
        this.publicMetaInfo = newMetaInfo;
    }

    public boolean getUUIDResetFlag() {
        return needSyncUUIDReset;
    }

    public void setUUIDResetFlag(boolean flag) {
        this.needSyncUUIDReset = flag;
    }

    /**
     * Builds a copy of the record so keyInfo is only replaced after the file write succeeds; a
     * null hint removes the entry.
     */
    public void setEncryptionHint(String hint) throws IOException {
        SyncRecord newKeyInfo = new SyncRecord();
        newKeyInfo.putAll(keyInfo);
        if(hint == null) {
            newKeyInfo.remove(USER_PASSWORD_HINT_KEY);
        } else {
            newKeyInfo.put(USER_PASSWORD_HINT_KEY, hint);
        }
        saveKeyInfo(newKeyInfo);
    }

    public String getEncryptionHint() {
        return keyInfo.getStr(USER_PASSWORD_HINT_KEY, null);
    }

    /**
     * Returns the passphrase only in user-password mode and null otherwise.
     */
    public String getEncryptionKey() {
        return keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false) ? passphrase : null;
    }

    public String getEncryptionLevel() {
        return storageInfo.getString(CRYPTO_LEVEL_KEY, "des");
    }

    /**
     * Re-encrypts the same master key under a new passphrase, so protected data files need no
     * rewriting. A null passphrase switches back to the default passphrase and clears
     * user-password mode.
     */
    public void setEncryptionKey(String newPassphrase, String passphraseHint) throws Exception {
        synchronized (encryptionKeyLock) {
            String passphrase = newPassphrase == null ? DEFAULT_PASSPHRASE : newPassphrase;
            boolean userPassphrase = newPassphrase != null;
            SecretKey metaKey = LocalStorageCipher.keyFromPassword(passphrase.toCharArray(), cipherLevel);
            LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);

            SyncRecord newKeyInfo = new SyncRecord();
            newKeyInfo.putAll(keyInfo);
            // Needs the decrypted key from loadLocalStorage; the stored form matches what
            // loadLocalStorage decodes.
            newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(key.getEncoded()), false));
            newKeyInfo.put(USER_PASSWORD_HINT_KEY, passphraseHint);
            newKeyInfo.put(USE_USER_PASSWORD_KEY, userPassphrase);
            saveKeyInfo(newKeyInfo);
            // Keeps the argument as given, so after switching back to the default passphrase the
            // field is null.
            this.passphrase = newPassphrase;
        }
    }

    /**
     * A non-empty key file is first copied to ".previous", then replaced atomically, then the copy
     * is deleted. If the write throws, the backup stays and keyInfo is not changed;
     * loadLocalStorage deletes a stale backup on the next load.
     */
    private void saveKeyInfo(SyncRecord newKeyInfo) throws IOException {
        synchronized (encryptionKeyLock) {
            File keyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY);
            File previousKeyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY + ".previous");
            if(keyFile.exists() && keyFile.length() > 0) {
                IOUtils.copyFile(keyFile, previousKeyFile);
            }

            IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);
            if(previousKeyFile.exists()) {
                // the new key info was written successfully, so the backup copy is no longer needed
                previousKeyFile.delete();
            }
            keyInfo = newKeyInfo;
        }
    }

    /**
     * Creates a wrapper for a new, uniquely named temporary book folder in the default folder container.
     */
    public static AccountBookWrapper createProvisionalWrapper(File baseFolder) throws Exception {
        // Random UUID text, stripped of characters that are unsafe in file names and given a fixed
        // suffix, so each call gets a distinct folder under the default container.
        String newFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + ".tempmoneydance";
        File tmpBookFolder = new File(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, newFileName);
        tmpBookFolder.mkdirs();
        // Returns null if a valid book already exists at that path.
        return createWrapperForNewFolder(tmpBookFolder);
    }

    /**
     * Have a look in the filesystem. If it looks as if there's an account book at this location, return a
     * corresponding wrapper. Otherwise, return null.
     * @param file the place to look
     * @return either null if this file appears to not contain any account info, or a valid AccountBookWrapper
     */
    public static AccountBookWrapper wrapperForFolder(File file) {
        // accountBookForFolder always yields a book object here; isValid decides whether the
        // folder really holds one.
        AccountBook book = AccountBook.accountBookForFolder(file);
        if(book.isValid()) {
            return new AccountBookWrapper(book);
        } else {
            return null;
        }
    }

    /**
     * The reverse of wrapperForFolder: only a folder without a valid book gets a wrapper, after
     * its root folder is created.
     */
    public static AccountBookWrapper createWrapperForNewFolder(File file) {
        AccountBook book = AccountBook.accountBookForFolder(file);
        if(book.isValid()) {
            // book folder already exists?
            return null;
        } else {
            book.getRootFolder().mkdirs();
            return new AccountBookWrapper(book);
        }
    }

    /**
     * Searches the internal containers in order and returns the first valid book with that name,
     * or null if none has one.
     */
    public static AccountBookWrapper wrapperForName(String accountBookStr) {
        File[] folders = AccountBookUtil.INTERNAL_FOLDER_CONTAINERS;
        for(File f : folders) {
            if(AccountBook.isValidBookName(f, accountBookStr)) {
                AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(f, accountBookStr));
                if(book.isValid()) {
                    return new AccountBookWrapper(book);
                }
            }
        }
        return null;
    }

    public static AccountBookWrapper wrapperForName(File containerFolder, String accountBookStr) {
        if(AccountBook.isValidBookName(containerFolder, accountBookStr)) {
            AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(containerFolder, accountBookStr));
            if(book.isValid()) {
                return new AccountBookWrapper(book);
            }
        }
        return null;
    }

    /**
     * Runs after the legacy root account is read; each step pulls one kind of data out of the
     * legacy structures into the new model, and the final save writes the settings.
     */
    private void updateLegacyData() {
        System.err.println("updating from legacy data");
        AccountBook book = getBook();

        // -------------------------------- Migrate address book -------------------------------------

        System.err.println("  migrating address book");
        book.getAddresses().loadFromLegacyData();

        // -------------------------------- Migrate reports -------------------------------------

        System.err.println("  migrating reports/graphs");
        Legacy.updateLegacyReports(book);

        // -------------------------------- Migrate budgets -------------------------------------

        System.err.println("  migrating budgets");
        Legacy.updateLegacyBudgets(book);

        // -------------------------------- Migrate tags -------------------------------------

        System.err.println("  migrating tags");
        new LegacyTxnTags(getBook()).upgradeFromLegacyData();

        // -------------------------------- Migrate settings -------------------------------------

        System.err.println("  migrating settings");
        // Copies the root account's sync info entries into local storage settings.
        book.getLocalStorage().putAll(book.getRootAccount().getSyncInfo());

        // -------------------------------- Migrate authentication -------------------------------------

        System.err.println("  migrating cached authentication");
        LocalStorage storage = book.getLocalStorage();
        // The cached passwords are stored as a serialized StreamTable in a root account parameter.
        // The parameter is removed only after every entry has been copied; on any exception it
        // stays and the error is logged.
        String oldPasswdCache = book.getRootAccount().getParameter(PASSWD_CACHE_KEY);
        if(oldPasswdCache != null) {
            try {
                StreamTable passwdCache = new StreamTable();
                passwdCache.readFrom(oldPasswdCache);
                String[] keys = passwdCache.getKeyArray();
                for(String key : keys) {
                    storage.cacheAuthentication(key, passwdCache.getStr(key, null));
                }
                book.getRootAccount().removeParameter(PASSWD_CACHE_KEY);
            } catch (Exception e) {
                System.err.println("Error migrating password cache from pre-MD2015 storage: " + e);
            }
        }

        storage.save();

    }


    public String toString() {
        return book.getName();
    }

    /**
     * Only logs; no flags are changed.
     */
    public void resetDirtyFlags() {
        System.err.println("un-setting dirty flags");
    }

    /**
     * Moves the book to an unused name derived from the given one in the same parent folder.
     */
    public void promoteFromProvisionalFile(String name) throws IOException {

        File permFolder = AccountBook.getUnusedFileNameWithBase(book.getRootFolder().getParentFile(), name);
        book.moveToFolder(permFolder);
    }

    /**
     * Every file name handled here is relative to the book's safe folder, and all encrypted I/O
     * goes through the outer wrapper's cipher.
     */
    private class LocalStorageWrapper extends LocalStorage {
        /**
         * Saving is queued on the background thread so put does not write to disk on the caller's
         * thread.
         */
        private Runnable wrapperSaver = new Runnable() {
            public void run() {
                save();
            }
        };

        /**
         * Creates the safe folder and loads any existing settings; this needs the outer cipher to
         * be set already.
         */
        LocalStorageWrapper(AccountBook book, SecretKeyCallback callback) throws Exception {
            super();
            getSafeFolder().mkdirs();
            reload();
        }

        /**
         * Values are stored in string form, so put(key, true) stores "true"; each put also
         * schedules a full save when the main object exists.
         */
        public synchronized void put(String s, Object o) {
            super.put(s, String.valueOf(o));
            if(Main.mainObj != null) {  // during testing, main object isn't set up
                Main.mainObj.getBackgroundThread().runOnBackgroundThread(wrapperSaver);
            }
        }

        private File getSafeFolder() {
            return new File(book.getRootFolder(), SAFE_SUBFOLDER_NAME);
        }

        private File getSafeTempFolder() {
            return new File(book.getRootFolder(), SAFE_TMP_SUBFOLDER_NAME);
        }

        /**
         * A missing or unreadable settings file leaves the table as it is; the authentication
         * cache is taken from the "_authentication" subset either way.
         */
        synchronized void reload() throws Exception {
            File localFile = new File(getSafeFolder(), LOCAL_SETTINGS_FILENAME);
            if (localFile.exists() && localFile.canRead()) {
                try (BufferedSource in = openFileForReading(LOCAL_SETTINGS_FILENAME)) {
                    readSet(in);
                }
            }
            authenticationCache = getSubset("_authentication");
        }

        /**
         * Saves a copy of the settings. The authentication cache goes into the copy only when the
         * key record is in user-password mode and store_passwords is true; otherwise it is left
         * out of the file but kept in memory.
         */
        public synchronized boolean save() {
            SyncRecord settingsCopy = new SyncRecord();
            settingsCopy.putAll(this);
            if(keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false) && getBoolean(STORE_PINS_PARAM, false)) {
                settingsCopy.put("_authentication", authenticationCache);
            } else {
                // dont store passwords on disk
                settingsCopy.removeSubset("_authentication");
            }

            //save to disk
            try {
                // Encrypted and written atomically through writeToFileAtomically; any failure is
                // logged and reported as false rather than thrown.
                writeToFileAtomically(settingsCopy.writeToString().getBytes("UTF8"), LOCAL_SETTINGS_FILENAME);
                return true;
            } catch (Exception e) {
                System.err.println("Unable to write local storage info: " +  e);
                e.printStackTrace(System.err);
                return false;
            }
        }

        @Override
        public BufferedSource openFileForReading(String filename) throws Exception {
            // Reads file bytes, decrypts them, and then gunzips them when the name ends in ".gz",
            // so compression sits inside the encryption.
            boolean compress = filename.endsWith(".gz");
            File f = new File(getSafeFolder(), filename);
            BufferedSource input = Okio.buffer(Okio.source(f));
            Source source = new CipherSource(input, cipher.createDecryptCipher());
            if(compress) {
                source = new GzipSource(source);
            }
            return Okio.buffer(source);
        }


        @NotNull
        public BufferedSink openFileForWriting(String filename) throws Exception {
            // The mirror of openFileForReading: data is gzipped first for ".gz" names, then
            // encrypted, then written.
            boolean compress = filename.endsWith(".gz");
            File f = new File(getSafeFolder(), filename);
            f.getParentFile().mkdirs();
            BufferedSink output = Okio.buffer(Okio.sink(f));
            Sink sink = new CipherSink(output, cipher.getEncryptCipher());
            if(compress) {
                sink = new GzipSink(sink);
            }
            return Okio.buffer(sink);
        }

        /**
         * The sink is flushed and closed before returning, which finishes both the gzip and the
         * cipher layers.
         */
        public void writeFile(String filename, InputStream dataToWrite) throws Exception {
            try(BufferedSink sink = openFileForWriting(filename)) {
                sink.writeAll(Okio.source(dataToWrite));
                sink.flush();
            }
        }

        /**
         * Builds the whole encrypted content in memory, gzipping first for ".gz" names. Closing
         * the stream completes the compression and encryption before anything is written, and only
         * then is the file replaced atomically.
         */
        public void writeToFileAtomically(byte[] bytesToWrite, String destinationFilename) throws Exception {
            boolean compress = destinationFilename.endsWith(".gz");
            ByteArrayOutputStream bout = new ByteArrayOutputStream(bytesToWrite.length);
            OutputStream out = cipher.getEncryptStream(bout);
            if(compress) {
                out = new GZIPOutputStream(out, true);
            }
            out.write(bytesToWrite);
            out.close();

            File f = new File(getSafeFolder(), destinationFilename);
            f.getParentFile().mkdirs();
            IOUtils.writeAtomically(bout.toByteArray(), f);
        }

        @Override
        public byte[] encryptBytes(byte[] bytesToEncrypt) {
            return bytesToEncrypt;      // encryption is applied globally in this class
        }

        @Override
        public BufferedSource readUnencrypted(String filename) throws Exception {
            boolean compress = filename.endsWith(".gz");
            Source source = Okio.source(new File(getSafeFolder(), filename));
            return Okio.buffer(compress ? new GzipSource(source) : source);
        }

        @Override
        public void writeUnencryptedFile(@NotNull String filename, @NotNull BufferedSource dataToWrite) throws Exception {
            boolean compress = filename.endsWith(".gz");
            File f = new File(getSafeFolder(), filename);
            f.getParentFile().mkdirs();

                try (Sink fout = Okio.sink(f)) {
                    Sink out = compress ? new GzipSink(fout) : fout;
                    BufferedSink sink = Okio.buffer(out);
                    sink.writeAll(dataToWrite);
                    // Closing writes the gzip trailer; it has to happen before fout is closed.
                    sink.close();
                } finally {
                    dataToWrite.close();
                }
        }

        public void writeFile(@NotNull String filename, @NotNull BufferedSource dataToWrite) throws Exception {
            try(BufferedSink sink = openFileForWriting(filename)) {
                sink.writeAll(dataToWrite);
                sink.flush();
            }
        }

        /**
         * Returns the byte count copied into the caller's sink; the sink is flushed but not
         * closed.
         */
        public long readFile(@NotNull String filename, @NotNull BufferedSink sinkStream) throws Exception {
            try(BufferedSource source = openFileForReading(filename)) {
                long count = sinkStream.writeAll(source);
                sinkStream.flush();
                return count;
            }
        }



        /**
         * Closing the buffered destination also closes the caller's OutputStream.
         */
        public long readFile(String filename, OutputStream sinkStream) throws Exception {
            try(BufferedSource source = openFileForReading(filename);
                BufferedSink destination = Okio.buffer(Okio.sink(sinkStream))) {
                long numBytes = destination.writeAll(source);
                destination.flush();
                return numBytes;
            }
        }

        /**
         * The caller owns the returned source and must close it.
         */
        public BufferedSource readFile(String filename) throws Exception {
            return openFileForReading(filename);

        }

        public boolean exists(String filename) throws Exception {
            return new File(getSafeFolder(), filename).exists();
        }

        public boolean isFolder(String filename) throws Exception {
            File f = new File(getSafeFolder(), filename);
            if(!f.exists()) {
                return false;
            }
            return f.isDirectory();
        }

        /**
         *
         * @param folderPath folder to list.
         * @return all the files in this folder.  If there are no files, or if the folder doesn't
         * exist, the returned list is emply.
         */
        public List<String> listFiles(String folderPath) {
            File f = new File(getSafeFolder(), folderPath);
            if(f.exists() && f.isDirectory()) {
                return Arrays.asList(f.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return !new File(dir, name).isDirectory();
                    }
                }));
            }
            return new ArrayList<String>();
        }

        /**
         * Returns only the names of directories, as bare names relative to folderPath.
         */
        public List<String> listSubfolders(String folderPath) {
            File f = new File(getSafeFolder(), folderPath);
            if(f.exists() && f.isDirectory()) {
                return Arrays.asList(f.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isDirectory();
                    }
                }));
            }
            return new ArrayList<String>();
        }


        /**
         * A missing file is ignored rather than treated as an error.
         */
        public void delete(String filename) throws Exception {
            File f = new File(getSafeFolder(), filename);
            if(f.exists()) {
                IOUtils.deleteFile(f);
            }
        }

        public void createParents() {
            File f = getSafeFolder();
            if(!f.exists()) {
                f.mkdirs();
            }
        }

        @Override
        public void moveFile(String fromFileName, String toFileName) throws IOException {
            File from = new File(getSafeFolder(), fromFileName);
            File to = new File(getSafeFolder(), toFileName);
            File toParent = to.getParentFile();
            if(!toParent.exists()) {
                toParent.mkdirs();
            }
            try {
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileSystemException e) {
                try {
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (FileSystemException e2) {
                    System.err.println("nio atomic move failed.  Reverting to old-fashioned copy-and-move. Errors were: e1:" + e + "; e2:" + e2);
                    try {
                        IOUtils.copyFile(from, to);
                        IOUtils.deleteFile(from);
                    } catch(IOException e3) {
                        System.err.println("old-fashioned file copy-and-delete failed: " + e3);
                        e3.printStackTrace();
                        throw e3;
                    }
                }
            }
        }

        @Override
        public Date getModified(String filename) {
            return new Date(new File(getSafeFolder(),filename).lastModified());
        }

        @Deprecated
        public void setModified(String filename, long modifiedTime) throws Exception {
            File f = new File(getSafeFolder(),filename);
            f.setLastModified(modifiedTime);
        }

        /**
         * Deletes and recreates both the book's temporary folder and the safe temp folder.
         */
        public void cleanTemporaryFiles() {
            File tmpFolder = book.getTemporaryFolder();
            if(tmpFolder.exists()) {
                IOUtils.deleteFolder(tmpFolder);
            }
            tmpFolder.mkdirs();

            File secTmpFolder = getSafeTempFolder();
            if(secTmpFolder.exists()) {
                IOUtils.deleteFolder(secTmpFolder);
            }
            secTmpFolder.mkdirs();
        }
    } // end LocalStorageWrapper


    /**
     * Decrypts each file of one protected folder into the same relative path under exportDir, then
     * recurses into subfolders. A file that fails is replaced by a "<name>-decrypt_error.txt"
     * holding the stack trace, and the walk continues.
     */
    private final void copyFolderToDecryptedStore(String folderPath, File exportDir) throws Exception {
        File targetFolder = new File(exportDir, folderPath);
        targetFolder.mkdirs();
        for(String file : storage.listFiles(folderPath)) {
            File outputFile = new File(targetFolder, file);
            System.err.println("dumping " + file + " from folder " +  folderPath + " to file " +
                    outputFile.getAbsolutePath());
            try (OutputStream out = new FileOutputStream(outputFile)) {
                // Joins folder and file with one slash, leaving "" alone: ("", "a") gives "a" and
                // ("attach", "b") gives "attach/b".
                String filePath = (folderPath.endsWith("/") || StringUtils.isEmpty(folderPath) ? folderPath :
                        folderPath + "/");
                storage.readFile(filePath + file, out);
            } catch(Exception e) {
                try (PrintWriter errWriter = new PrintWriter(new File(targetFolder, file + "-decrypt_error.txt"))) {
                    e.printStackTrace(errWriter);
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        // The same normalisation applied before recursing, so subfolder paths are built as
        // "attach/" + "2" = "attach/2".
        folderPath = folderPath.endsWith("/") || StringUtils.isEmpty(folderPath) ? folderPath : folderPath + "/";

        for(String subfolder : storage.listSubfolders(folderPath)) {
            System.err.println("recursing subfolder " + subfolder + " from in " + folderPath);
            copyFolderToDecryptedStore(folderPath + subfolder, exportDir);
        }
    }

    /**
     * Writes decrypted copies of all files in the protected storage into the book's "tmp/decrypted" folder.
     * @throws Exception
     */
    private final void copyToDecryptedStore() throws Exception {
        // Output goes to tmp/decrypted under the book root; the walk starts at the root of the
        // protected store.
        File exportDir = new File(book.getRootFolder(), "tmp/decrypted");
        exportDir.mkdirs();
        copyFolderToDecryptedStore("", exportDir);
    }

}
