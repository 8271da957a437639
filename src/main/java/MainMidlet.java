/*
 * Runs the application's lifecycle and its stored data. On each start it loads a localized string
 * table from a bundled resource, restores preferences from an XOR-scrambled record store, and
 * points the static entry lookup at a packed resource file. A GameCanvas is shown while a
 * background thread runs its startGame; the state then switches to ready and the canvas is
 * started. Preferences live in a Hashtable of strings and are written as one record of UTF
 * key/value pairs. findEntryStream and readEntry read the static owner, path, cache and last entry
 * size that init sets, so init must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements Runnable {
    private static final int STATE_LOADING = 0;

    private static final int STATE_READY = 1;
    /**
     * Holds STATE_LOADING or STATE_READY; startApp applies it again on resume.
     */
    private int state;
    /**
     * A running loader thread blocks startLoader from creating another.
     */
    private Thread loaderThread;
    private GameCanvas screen;
    /**
     * Only the third name is used in this class, for the preferences record.
     */
    private final String[] recordStoreNames = {
            "RSF6",
            "RSHS7",
            "RSAD8",
    };
    private Display display;
    public boolean active = true;
    /**
     * Converted into xorKeyBytes on the first xorBytes call and then set to null, so that
     * conversion happens once.
     */
    private String xorKey = "Afgh6Sg";
    private Hashtable prefs = new Hashtable();
    private String[] strings = new String[0];
    private byte[] xorKeyBytes;

    public GameCanvas createScreen() {
        return new GameCanvas(this);
    }

    /**
     * The static block sets initialized to true at class load, and this sets it back to false, so
     * init called afterwards does not cache the resource in memory.
     */
    public MainMidlet() {
        setInitialized(false);
    }

    public void setState(int newState) {
        // The screen is stopped before every state change, so entering READY restarts it from a
        // stopped state.
        screen.stop();
        state = newState;
        switch (state) {
            case STATE_LOADING:
                display.setCurrent(screen);
                startLoader();
                break;
            case STATE_READY:
                screen.start();
                display.setCurrent(screen);
                break;
        }
    }

    public void startLoader() {
        if (loaderThread != null && loaderThread.isAlive())
            return;
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * Runs on the loader thread; once startGame returns, the state moves to READY on this same
     * thread.
     */
    public void run() {
        screen.startGame();
        setState(STATE_READY);
    }

    public void startApp() {
        // Runs on first start and on every resume: strings are read again into the growing table,
        // stored preferences are loaded over those in memory, and init drops any cached data and
        // closes an open entry store.
        readStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        loadPrefs();
        init(this, "/res.raw");
        if (screen == null) {
            screen = createScreen();
            display = Display.getDisplay(this);
            setState(STATE_LOADING);
        } else {
            // On resume the current state is applied again, so a paused load goes on with its
            // loader thread, or starts a new one if that thread has ended.
            setState(state);
        }
    }

    public void destroyApp(boolean unconditional) {
        // Pause and destroy both only stop the screen; nothing is saved here.
        if (screen != null)
            screen.stop();
    }

    public void pauseApp() {
        destroyApp(false);
    }

    // Reads the string table of the section matching the device locale (or the last section).
    private void readStrings(DataInputStream inputStream) {
        try {
            String language = System.getProperty("microedition.locale");
            // A null locale becomes an empty string so that startsWith does not throw.
            if (language == null)
                language = "";
            // Layout: an int section count, then per section a UTF name and an int absolute
            // offset, then the sections themselves.
            int sectionCount = inputStream.readInt();
            int offset = 4;
            int stringCount;
            String sectionName;
            int sectionOffset;
            int i = 0;
            do {
                sectionName = inputStream.readUTF();
                sectionOffset = inputStream.readInt();
                // Adds the 4-byte offset, the 2-byte UTF length and the name; this matches the
                // bytes read only when the name has single-byte characters.
                offset += 4 + sectionName.length() + 2;
                ++i;
            } while (i < sectionCount && !language.startsWith(sectionName));
            // sectionOffset is an absolute file offset. After the count and the headers "de" and
            // "en", offset is 20, so a section at 100 skips 80 bytes.
            inputStream.skip(sectionOffset - offset);
            // Each section holds a string count, the highest key, then int key and UTF text pairs.
            stringCount = inputStream.readInt();
            int highestKey = inputStream.readInt();
            // The table only grows, so strings from an earlier read stay.
            if (highestKey > strings.length - 1) {
                String[] old = strings;
                strings = new String[highestKey + 1];
                System.arraycopy(old, 0, strings, 0, old.length);
            }
            for (int index = 0; index < stringCount; ++index) {
                int key = inputStream.readInt();
                // A key above highestKey throws and leaves the table partly filled.
                strings[key] = inputStream.readUTF();
            }
            inputStream.close();
        } catch (Exception ignore) {
        }
    }

    public String getString(int index) {
        // The table is read again only while it is empty; an index outside it throws.
        if (strings.length == 0) {
            readStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        }
        return strings[index];
    }

    public void putPref(String key, String value, boolean save) {
        // A null value removes the key, because a Hashtable cannot hold null values.
        if (value == null)
            prefs.remove(key);
        else
            prefs.put(key, value);
        if (save)
            savePrefs();
    }

    public String getPref(String key) {
        return (String) prefs.get(key);
    }

    public void putBytes(int index, byte[] data, boolean save) {
        // Bytes are kept as a String under the key "_" followed by the index, and converted with
        // the platform default encoding both ways.
        putPref("_" + index, new String(data), save);
    }

    public byte[] getBytes(int index) {
        String data = (String) prefs.get("_" + index);
        return data != null ? data.getBytes() : null;
    }

    public DataInputStream openRecordStore(String name) {
        try {
            // The store is not created here; a missing store throws, and the method returns null.
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore.getNumRecords() > 0) {
                // Reads the record whose ID is one below the next free ID, which is the one
                // writeRecord added when the store was empty.
                byte[] bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                recordStore.closeRecordStore();
                // The store is closed first; the bytes are then unscrambled with the same XOR used
                // to write them.
                xorBytes(bytes);
                return new DataInputStream(new ByteArrayInputStream(bytes));
            }
            recordStore.closeRecordStore();
        } catch (Exception ignore) {
        }
        return null;
    }

    public void loadPrefs() {
        try {
            DataInputStream stream = openRecordStore(recordStoreNames[2]);
            if (stream != null) {
                // Reads the count, then that many UTF key/value pairs, as savePrefs writes them;
                // pairs read before an error stay in the table.
                int size = stream.readInt();
                for (int i = 0; i < size; ++i) {
                    String tag = stream.readUTF();
                    String value = stream.readUTF();
                    prefs.put(tag, value);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void writeRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        try {
            // The caller's array is scrambled in place and stays scrambled after the call.
            xorBytes(data);
            recordStore = RecordStore.openRecordStore(name, true);
            // The store keeps one record: it is added when the store is empty, otherwise the first
            // enumerated record is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                int id = enumeration.nextRecordId();
                recordStore.setRecord(id, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException ignored1) {
            }
        }
    }


    public void savePrefs() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The whole table is rewritten on each save: the count, then UTF key and UTF value for
            // each entry.
            dataOutputStream.writeInt(prefs.size());
            if (!prefs.isEmpty()) {
                Enumeration keys = prefs.keys();
                // Keys and values are paired by walking these two enumerations in step.
                Enumeration values = prefs.elements();
                while (keys.hasMoreElements()) {
                    dataOutputStream.writeUTF((String) keys.nextElement());
                    dataOutputStream.writeUTF((String) values.nextElement());
                }
            }
            writeRecord(recordStoreNames[2], byteArrayOutputStream.toByteArray());
        } catch (Exception ignored) {
        }
    }

    // Symmetric in-place scrambling of record data; the same call encodes and decodes.
    private final void xorBytes(byte[] data) {
        if (xorKey != null) {
            xorKeyBytes = xorKey.getBytes();
            xorKey = null;
        }
        for (int i = 0; i < data.length; ++i) {
            // The compound assignment narrows to byte, so only the low 8 bits of the index count;
            // at index 7 with a 7-byte key, byte 0 of the key is XORed with 7.
            data[i] ^= (xorKeyBytes[i % xorKeyBytes.length] ^ i);
        }
    }

    public static byte[] readResource(Object owner, String name) {
        try {
            // The resource starts with a 4-byte length, followed by that many data bytes.
            DataInputStream stream = new DataInputStream(owner.getClass().getResourceAsStream(name));
            int length = stream.readInt();
            // Collects garbage before allocating the possibly large array.
            System.gc();
            byte[] data = new byte[length];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void readResourceInto(Object owner, String name, byte[] data) {
        DataInputStream stream = new DataInputStream(owner.getClass().getResourceAsStream(name));
        try {
            // Copies at most data.length bytes; if the resource is shorter, the rest of the array
            // is left as it was.
            stream.readFully(data, 0, Math.min(stream.readInt(), data.length));
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Object whose class opens the packed resource when it is not cached.
     */
    private static Object resourceOwner;
    private static String resourcePath;
    /**
     * Size of the entry last found by findEntryStream; readEntry reads it right after that call.
     */
    private static int entrySize;
    private static byte[] cachedData;
    /**
     * Groups of 3 bytes: the first is the entry id, the third the record ID holding that entry.
     */
    private static byte[] recordIndex;
    private static RecordStore recordStore;
    private static boolean initialized;

    private static void setInitialized(boolean isInitialized) {
        initialized = isInitialized;
    }

    private static void init(Object owner, String name) {
        // Drops the previous cache and store before recording the new owner and path.
        reset();
        resourceOwner = owner;
        resourcePath = name;
        // Only when initialized is true does init load the resource, without its length prefix,
        // into memory.
        if (initialized) {
            cachedData = readResource(resourcePath, resourcePath);
        }
    }

    private static void reset() {
        cachedData = null;
        recordIndex = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        System.gc();
    }

    // Returns a stream positioned at the data of the packed entry with the given id.
    public static InputStream findEntryStream(int index) {
        try {
            DataInputStream dataInputStream;
            int entryCount;
            int entryId;
            int blockSize;
            // Data comes from the cached array, the record store, or the resource stream, in that
            // order of preference.
            if (cachedData != null) {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(cachedData));
            } else if (recordStore != null) {
                entryCount = 0;
                // Steps through recordIndex 3 bytes at a time, matching the entry id in the first
                // byte of each group.
                while ((recordIndex[entryCount] & 255) != index && entryCount < recordIndex.length) {
                    entryCount += 3;
                }
                if (entryCount >= recordIndex.length) {
                    return null;
                } else {
                    return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordIndex[entryCount + 2] & 255)));
                }
            } else {
                dataInputStream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                // Skips the 4-byte length prefix, which the cached array does not contain.
                dataInputStream.skip(4);
            }

            // Header: one count byte, then 10 bytes per entry holding the id, an unused byte, an
            // int offset and an int size.
            int entries = dataInputStream.read() & 255;
            entryCount = 0;
            int blockOffset;
            do {
                entryId = dataInputStream.readByte() & 255;
                dataInputStream.readByte();
                blockOffset = dataInputStream.readInt();
                blockSize = dataInputStream.readInt();
                ++entryCount;
            } while (entryCount < entries && index != entryId);
            if (index != entryId) {
                dataInputStream.close();
                return null;
            } else {
                // Offsets count from the end of the header table; with 3 entries and a match at
                // the second, the stream skips the remaining 10 header bytes plus the offset.
                dataInputStream.skip((entries - entryCount) * 10 + blockOffset);
                // Stored for readEntry, since the returned stream carries no length.
                entrySize = blockSize;
                return dataInputStream;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] readEntry(int index) {
        try {
            int dataLength;
            byte[] result;
            int blockSize;
            if (recordStore != null) {
                dataLength = 0;
                // The same 3-byte search as in findEntryStream, returning the whole record.
                while ((recordIndex[dataLength] & 255) != index && dataLength < recordIndex.length) {
                    dataLength += 3;
                }
                if (dataLength >= recordIndex.length) {
                    return null;
                } else {
                    return recordStore.getRecord(recordIndex[dataLength + 2] & 255);
                }
            } else if (cachedData != null) {
                // Header: entry count, then 10 bytes per entry (id, unused byte, offset, size).
                int entries = cachedData[0] & 255;
                int entry = 0;
                int pos = 1;
                int entryId;
                int blockOffset;
                do {
                    entryId = cachedData[pos] & 255;
                    blockOffset = (cachedData[pos + 2] & 255) << 24 | (cachedData[pos + 3] & 255) << 16
                            | (cachedData[pos + 4] & 255) << 8 | cachedData[pos + 5] & 255;
                    blockSize = (cachedData[pos + 6] & 255) << 24 | (cachedData[pos + 7] & 255) << 16
                            | (cachedData[pos + 8] & 255) << 8 | cachedData[pos + 9] & 255;
                    ++entry;
                    pos += 10;
                } while (entry < entries && index != entryId);

                if (index != entryId) {
                    return null;
                }

                result = new byte[blockSize];
                // Data starts at 1 + entries*10 + blockOffset; with 2 entries and a match at the
                // first, pos is 11, plus 10 gives 21 + blockOffset.
                System.arraycopy(cachedData, pos + ((entries - entry) * 10 + blockOffset), result, 0, blockSize);
            } else {
                // A missing entry gives a null stream here; the resulting exception is caught and
                // the method returns null.
                DataInputStream stream = (DataInputStream) findEntryStream(index);
                dataLength = entrySize;
                result = new byte[dataLength];
                stream.readFully(result);
                stream.close();
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Seeded from the clock when the class loads, and shared by all callers.
     */
    static long seed = System.currentTimeMillis();

    static {
        System.gc();
        setInitialized(true);
    }

    // Linear congruential generator; returns a value in [0, max).
    public static int nextRandom(int max) {
        // Keeps bits 16 to 31 of the new seed (0 to 65535) and scales them, so with max 10, 32768
        // gives 5.
        long value = (seed = seed * 1091289595L + 2542161L) >> 16 & 0xFFFFL;
        return (int) (value * max / 65536L);
    }
}
