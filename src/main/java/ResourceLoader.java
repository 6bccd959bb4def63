/*
 * Loads and caches game resources grouped in banks, where the bank number selects the file
 * extension and the cache row, and a per-resource flag byte decides whether the data comes from
 * its own file or from a packed .rpk file located through an offset table in 1.rpk. init must run
 * first to build the cache rows and each bank's base index into the flat flag array. runLoad
 * preloads every flagged resource and reports progress, while loadImages, loadImage and
 * openResource serve requests on demand. Packed reads share a single open stream that moves
 * forward through one .rpk file, and keepStream decides whether it stays open between reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceLoader {
    public static final String[] fileExtensions =
            {null, ".png", ".mid", null, null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp", ".ott"};
    /**
     * Indexed [bank][idx]; bank 1 slots hold decoded Images unless the resource has bit 32, and
     * every other slot holds raw bytes.
     */
    private static Object[][] resourceCache;
    private static int[] resourceCounts;
    // Per-resource bits: 2 = own file, 4 = preload, 8 = loaded, 32 = keep raw bytes, 64 = packed in a .rpk bank
    private static byte[] resourceFlags;
    /**
     * Both tables are filled together by readBankTable the first time a packed resource is needed,
     * indexed [bank][entry].
     */
    private static int[][] resourceOffsets = null;
    private static byte[][] resourceBanks = null;
    /**
     * State of the one shared .rpk stream: which file it reads and how many bytes have been
     * consumed, so a later read in the same file can skip forward instead of reopening it.
     */
    private static InputStream currentStream;
    private static DataInputStream currentReader;
    private static int currentBank = 2;
    private static int streamPosition = 0;
    /**
     * When false, loadResource closes the shared stream after each read; loadImages holds it true
     * across a batch, and closeStream resets it.
     */
    private static boolean keepStream = true;
    /**
     * Flat index of each bank's first entry in resourceFlags; slot 0 is reused for the total
     * count.
     */
    private static int[] resourceBase;
    private static int progress = 0;
    private static Object lock = new Object();
    private static boolean paused = false;
    private static GameCanvas owner;
    private static Class ownerClass;

    public static void init(GameCanvas canvas) {
        owner = canvas;
        ownerClass = canvas.getClass();
        resourceCounts = ResourceTable.counts;
        resourceFlags = ResourceTable.flags;
        int count = 0;
        int i;
        // Bank 0 gets no cache row, and banks with a zero count keep a null row but still get a
        // base; counts {0, 3, 2} give bases 0 and 3 for banks 1 and 2 and a total of 5.
        resourceCache = new Object[i = resourceCounts.length][];
        resourceBase = new int[i];
        for (int bank = 1; bank < i; ++bank) {
            int cnt;
            if ((cnt = resourceCounts[bank]) > 0) {
                resourceCache[bank] = new Object[cnt];
            }
            resourceBase[bank] = count;
            count += cnt;
        }
        // slot 0 holds the total number of resources
        resourceBase[0] = count;
    }

    /**
     * Walks every resource in flat order, with offset tracking the same positions that
     * resourceBase gives. Entries that are flagged but not yet loaded advance the visible
     * progress, and only those with bit 4 are actually read: own-file ones through preloadResource
     * and packed ones through loadResource. Unflagged or already loaded entries bump progress
     * silently. The finally block releases any stream a packed read left open. The return value is
     * always 0.
     */
    private static int loadAll() throws IOException, RecordStoreException {
        GameCanvas.showHint(1);
        try {
            int offset = 0;
            for (int bank = 1, bankCount = resourceCounts.length; bank < bankCount; ++bank) {
                int cnt;
                if ((cnt = resourceCounts[bank]) < 1) continue;
                for (int idx = 0; idx < cnt; ++idx) {
                    waitWhilePaused();
                    byte flags;
                    if ((flags = resourceFlags[offset + idx]) != 0 && (flags & 8) == 0) {
                        if ((flags & 4) != 0) {
                            if ((flags & 2) != 0) {
                                preloadResource(bank, idx);
                            } else if ((flags & 64) != 0) {
                                loadResource(bank, idx);
                            }
                        }
                        GameCanvas.setProgress(++progress, resourceBase[0]);
                        Thread.yield();
                        continue;
                    }
                    ++progress;
                }
                offset += cnt;
            }
        } finally {
            closeStream();
        }
        return 0;
    }

    /**
     * Polls every 100 ms and holds the lock only for the check, so whoever flips paused is never
     * blocked by the sleep; interrupts are ignored.
     */
    private static void waitWhilePaused() {
        do {
            synchronized (lock) {
                if (!paused) return;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        } while (true);
    }

    private static void closeStream() {
        try {
            if (currentStream != null) {
                currentStream.close();
            }
        } catch (Exception ex) {
        }
        currentStream = null;
        currentReader = null;
        keepStream = false;
    }

    /**
     * outputArray must hold at least count entries. Keeping the stream open lets consecutive
     * packed images from one .rpk file be read forward without reopening it, and clearing
     * keepStream before the last item makes that final read close the stream. With evict, the
     * cache slot is dropped after each image is built. With count 0 nothing is read and keepStream
     * stays true.
     */
    public static Image[] loadImages(Image[] outputArray, int startIndex, int count, int paletteIndex, boolean evict) {
        Image[] images = outputArray;
        if (outputArray == null) {
            images = new Image[count];
        }
        keepStream = true;
        for (int idx = 0; idx < count; ++idx) {
            waitWhilePaused();
            if (idx == count - 1) {
                keepStream = false;
            }
            images[idx] = null;
            images[idx] = loadImageWithPalette(startIndex, paletteIndex);
            if (evict) {
                releaseResource(1, startIndex);
            }
            ++startIndex;
            Thread.yield();
        }
        return images;
    }

    public static Image loadImage(int key) {
        // Packs the image index in the low 16 bits and the palette index above them, so key
        // 0x30005 loads image 5 with palette 3.
        return loadImageWithPalette(key & 65535, key >> 16);
    }

    /**
     * Load failures are swallowed, so the result is null when nothing could be built. The palette
     * only applies to resources stored as raw bytes (bit 32); otherwise the cached Image is
     * returned as is.
     */
    public static Image loadImageWithPalette(int idx, int paletteIdx) {
        byte[] buffer;
        try {
            Image loadedImage = null;
            int count = 0;
            byte[] backup2 = null;
            try {
                if (resourceCache[1][idx] == null) {
                    preloadResource(1, idx);
                }
            } catch (Exception ex) {
            }
            if ((resourceFlags[resourceBase[1] + idx] & 32) != 0) {
                try {
                    buffer = (byte[]) resourceCache[1][idx];
                    if (paletteIdx != 0) {
                        // temporarily patch the palette into the PNG data at offset 41
                        byte[] palette = getBytes(6, paletteIdx);
                        backup2 = new byte[count = palette.length];
                        System.arraycopy(buffer, 41, backup2, 0, count);
                        System.arraycopy(palette, 0, buffer, 41, count);
                    }
                    loadedImage = Image.createImage(buffer, 0, buffer.length);
                    if (paletteIdx != 0) {
                        // Restoring the saved bytes keeps the cached buffer unpatched, so the next
                        // call with another palette starts from the original data.
                        System.arraycopy(backup2, 0, buffer, 41, count);
                    }
                } catch (Exception ex) {
                    System.out.println("palette failed");
                }
            } else {
                try {
                    if ((resourceFlags[resourceBase[1] + idx] & 32) != 0) {
                        buffer = (byte[]) resourceCache[1][idx];
                        loadedImage = Image.createImage(buffer, 0, buffer.length);
                    } else {
                        loadedImage = (Image) resourceCache[1][idx];
                    }
                } catch (Exception ex) {
                }
            }
            return loadedImage;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads the slot on first use; if loading fails the slot stays empty and null is returned.
     */
    private static byte[] getBytes(int bank, int idx) {
        if (resourceCache[bank][idx] == null) {
            preloadResource(bank, idx);
        }
        return (byte[]) resourceCache[bank][idx];
    }

    /**
     * Not-yet-loaded own-file resources get a fresh stream on "/idx.ext". Not-yet-loaded packed
     * ones get a new stream on their .rpk file skipped to their offset, which runs on past the
     * resource, so the caller reads only its length. Loaded ones are served from the cached bytes.
     * None of these use the shared stream.
     */
    public static InputStream openResource(int bank, int idx) {
        byte flags;
        if (((flags = resourceFlags[resourceBase[bank] + idx]) & 8) == 0 && (flags & 2) != 0) {
            return ownerClass.getResourceAsStream("/" + idx + fileExtensions[bank]);
        }
        if ((flags & 8) == 0 && (flags & 64) != 0) {
            try {
                if (resourceOffsets == null) {
                    readBankTable();
                }
            } catch (IOException ex) {
            }
            InputStream inputStream = ownerClass.getResourceAsStream("/" + resourceBanks[bank][idx] + ".rpk");
            try {
                if (resourceOffsets[bank][idx] > 0) {
                    inputStream.skip((long) resourceOffsets[bank][idx]);
                }
            } catch (Exception ex) {
            }
            return inputStream;
        }
        return new ByteArrayInputStream(getBytes(bank, idx));
    }

    /**
     * Format per bank from 1 upward: an int count n, then n pairs of int offset and byte .rpk file
     * number stored at entries 1 to n. Entry 0 of each row stays zero, so resource idx spans
     * offsets[idx] to offsets[idx+1].
     */
    private static void readBankTable() throws IOException {
        InputStream tableStream = ownerClass.getResourceAsStream("/1.rpk");
        DataInputStream tableReader = new DataInputStream(tableStream);
        resourceOffsets = new int[resourceCounts.length][];
        resourceBanks = new byte[resourceCounts.length][];
        for (int bank = 1; bank < resourceCounts.length; ++bank) {
            int entryCount;
            resourceOffsets[bank] = new int[entryCount = tableReader.readInt() + 1];
            resourceBanks[bank] = new byte[entryCount];
            for (int entry = 1; entry <= entryCount - 1; ++entry) {
                resourceOffsets[bank][entry] = tableReader.readInt();
                resourceBanks[bank][entry] = tableReader.readByte();
            }
        }
        tableReader.close();
    }

    /**
     * Handles only packed resources; an unloaded resource without bit 64 throws, and that failure,
     * like every other one here, is swallowed, leaving bit 8 clear.
     */
    private static void loadResource(int bank, int idx) {
        try {
            byte[] data;
            byte attributes;
            int baseOffset;
            if (((attributes = resourceFlags[baseOffset = resourceBase[bank] + idx]) & 8) == 0) {
                if ((attributes & 64) != 0) {
                    if (resourceOffsets == null) {
                        readBankTable();
                    }
                    int startOffset;
                    if ((startOffset = resourceOffsets[bank][idx]) < 0) {
                        startOffset = 0;
                    }
                    int endOffset = resourceOffsets[bank][idx + 1];
                    // reuse the open bank stream when reading forward in the same file
                    if (currentStream != null && currentBank == resourceBanks[bank][idx] && streamPosition <= startOffset) {
                        streamPosition += currentReader.skipBytes(startOffset - streamPosition);
                    } else {
                        if (currentStream != null) {
                            currentStream.close();
                            currentStream = null;
                        }
                        currentStream = ownerClass.getResourceAsStream("/" + resourceBanks[bank][idx] + ".rpk");
                        currentReader = new DataInputStream(currentStream);
                        streamPosition = currentReader.skipBytes(startOffset);
                    }
                    currentBank = resourceBanks[bank][idx];
                    int dataLength;
                    // A negative end offset gives the length directly; otherwise it is end minus
                    // start, so offsets 100 and 250 read 150 bytes.
                    data = new byte[dataLength = endOffset < 0 ? -endOffset : startOffset < 0 ? endOffset : endOffset - startOffset];
                    currentReader.readFully(data, 0, dataLength);
                    streamPosition += dataLength;
                    if (!keepStream) {
                        try {
                            currentStream.close();
                        } catch (IOException ex) {
                        }
                        currentReader = null;
                        currentStream = null;
                    }
                    int typeCode = bank;
                    if ((attributes & 32) != 0) {
                        typeCode = 0;
                    }
                    switch (typeCode) {
                        case 1:
                            resourceCache[bank][idx] = Image.createImage(data, 0, data.length);
                            break;
                        default:
                            resourceCache[bank][idx] = data;
                            break;
                    }
                    resourceFlags[baseOffset] = (byte) (attributes | 8);
                } else {
                    throw new IOException("err res:" + bank + "," + idx);
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void preloadResource(int bank, int idx) {
        try {
            byte attributes;
            int baseOffset;
            if (((attributes = resourceFlags[baseOffset = resourceBase[bank] + idx]) & 8) == 0) {
                if ((attributes & 2) != 0) {
                    StringBuffer path;
                    (path = new StringBuffer(8)).append('/');
                    path.append(idx);
                    path.append(fileExtensions[bank]);
                    int paletteCode = bank;
                    if ((attributes & 32) != 0) {
                        paletteCode = 0;
                    }
                    switch (paletteCode) {
                        case 1:
                            resourceCache[1][idx] = Image.createImage(path.toString());
                            break;
                        default:
                            resourceCache[bank][idx] = readAll(path.toString());
                            break;
                    }
                } else if ((attributes & 64) != 0) {
                    loadResource(bank, idx);
                } else {
                    throw new IOException("err res:" + bank + "," + idx);
                }
                // The packed read inside loadResource swallows its failure, which leaves the slot
                // empty and bit 8 clear so that the next request tries again.
                if (resourceCache[bank][idx] != null) {
                    resourceFlags[baseOffset] = (byte) (attributes | 8);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads in chunks of up to 5120 bytes until read reports no more data, collecting everything
     * in memory.
     */
    private static byte[] readAll(String path) throws IOException {
        byte[] chunk;
        int bytesRead;
        InputStream assetStream = ownerClass.getResourceAsStream(path);
        DataInputStream assetReader = new DataInputStream(assetStream);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        chunk = new byte[5120];
        int remaining = chunk.length;
        while ((bytesRead = assetReader.read(chunk, 0, remaining)) > 0) {
            output.write(chunk, 0, bytesRead);
        }
        assetStream.close();
        return output.toByteArray();
    }

    public static boolean releaseResource(int bank, int idx) {
        try {
            if (resourceCache[bank][idx] == null) {
                return false;
            }
            int baseOffset = resourceBase[bank];
            resourceCache[bank][idx] = null;
            // Masking with -9 clears only bit 8, so the next request loads the resource again; for
            // example flags 78 become 70.
            resourceFlags[baseOffset + idx] = (byte) (resourceFlags[baseOffset + idx] & -9);
            return true;
        } catch (Exception ex) {
            // An index outside the bank's range lands here and reports false, like an empty slot.
            return false;
        }
    }

    /**
     * Releases count consecutive indices starting at start; a count of zero or less releases
     * nothing.
     */
    public static void releaseRange(int bank, int start, int count) {
        for (int idx = count - 1; idx >= 0; --idx) {
            releaseResource(bank, start);
            ++start;
        }
    }

    /**
     * Progress is reset whether loading finishes or fails, and every failure, including a full
     * record store, is swallowed here.
     */
    public static void runLoad() {
        try {
            loadAll();
            GameCanvas.resetProgress();
        } catch (RecordStoreFullException full) {
            GameCanvas.resetProgress();
        } catch (Exception ex) {
            GameCanvas.resetProgress();
        }
    }
}
