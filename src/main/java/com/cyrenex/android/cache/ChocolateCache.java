/*
 * Keeps a fixed-size key/value cache in one file that is filled as a ring of 128-byte blocks.
 * Block 0 holds file info, and the data alternates with 11-block index regions that are linked
 * forward and backward by block number. A write appends a record (header, key, value, description)
 * at the moving data position and queues a 22-byte entry in an in-memory index buffer;
 * flushCossIndex writes that buffer out when it is full, on close, or before wrapping. When the
 * file or disk runs out of room, writing restarts near the start and the phase byte advances, so
 * older records are overwritten in place. An in-memory map from key hash and category to the
 * newest entry answers lookups, and isOverWrited decides from phase and position whether that
 * entry's blocks are still intact. open keeps one instance per path, and init rebuilds positions
 * and the map from the file; entries that are read often and lie near the write position are
 * copied forward.
 */
package com.cyrenex.android.cache;

import android.os.Build;
import android.os.FileObserver;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qx.wz.util.internal.Ulog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ChocolateCache {
    private static final String LOG_TAG = "ChocolateCache";

    private static final boolean DEBUG = false;

    /**
     * Instances by the path string given to open; it is read and changed under the class lock in
     * open and close, and read without it by the delete observer.
     */
    public static Map<String, ChocolateCache> pool = new HashMap<String, ChocolateCache>();

    private static final int VERSION_2 = 0x0001;

    /**
     * Written into block 0 and compared at load; a file whose block 0 lacks it is emptied and
     * rebuilt.
     */
    private static final int COSSCACHE_FLAG = 427951654;

    /**
     * Every on-disk position (index regions, records, the info block) is counted in units of this
     * many bytes.
     */
    private static final int BLOCKSIZE = 128;
    /**
     * 11 blocks are 1408 bytes, which is exactly 64 slots of 22 bytes: one index header plus up to
     * 63 entries.
     */
    private static final int INDEX_BLOCKNUM = 11;
    private static final int FILEINFO_BLOCKNUM = 1;

    private static final int FILESIZE_MIN = 1024 * 1024;
    /**
     * Caps the aligned file size in init at 1 GiB, which is 8388608 blocks.
     */
    static final int FILESIZE_MAX = 1024 * 1024 * 1024;

    public static final short MAX_KEY_LEN = 1024;
    /**
     * Limit on value plus description length, checked on write and again on read against the
     * stored header.
     */
    public static final int MAX_VALUE_LEN = 5 * 1024 * 1024;

    /**
     * Scales the hot distance in isHot: bytes allowed are HOT_FACTOR times heat step times average
     * entry size.
     */
    private final int HOT_FACTOR = 50;

    /**
     * Heat is counted in steps of this size; the count is saved to the record header at every
     * multiple, up to MAX_HEATED_STEP steps (30).
     */
    private final int HEATED_STEP = 3;
    private final int MAX_HEATED_STEP = 10;
    /**
     * A quarter of the block count, set at the end of init; entries farther than this from the
     * write position are never treated as hot.
     */
    private int MAX_BLOCK_INTERFAL;

    /**
     * Running sum and count of non-zero entry lengths seen by addIndex2Map, used for the average
     * size in isHot; nothing in this class ever decreases them.
     */
    private long mCacheSizeSum;
    private long mCacheNumSum;

    /**
     * When true, reads neither save heat to disk nor copy hot entries forward, so records age out
     * strictly in write order.
     */
    private boolean mFIFO = false;

    private String mFileName;
    /**
     * Holds the write positions in blocks: mFIndexPos is the index region being filled, mFDataPos
     * the next free data block, mPreIndexPos the last index written, and mPharse the pass number.
     */
    CossCacheInfo mCossCacheInfo;

    private FileChannel mFileChannel;
    private RandomAccessFile mFile;
    /**
     * Held from init until close or closeFile; init fails when tryLock cannot get it.
     */
    private FileLock mProcessLock;

    /**
     * Key hash to (category to newest entry); both maps are SparseArrays, so every change happens
     * under the write lock.
     */
    private SparseArray<SparseArray<CossObject>> mCossObjectMap;

    private ReentrantReadWriteLock mLock;
    private File mCossCacheFile;
    /**
     * The index region being filled: slot 0 is reserved for the index header, and entries are
     * appended from byte 22 on.
     */
    private ByteBuffer mCossObjectBuffer;
    /**
     * Reused for the 25-byte fixed record header in loadFile and write.
     */
    private ByteBuffer mHeaderByteBuffer;
    private BufferPool mBufferPool;

    /**
     * Once set by close, every public operation returns early and init refuses to run again.
     */
    private boolean mIsClosed = false;

    private CacheStatistics mStatistics;

    /**
     * Watches the cache file's directory so a deleted file closes this instance's handles.
     */
    private FileOperationObserver mFileStateObserver;


    /**
     * Result of read: value bytes, description bytes (empty when none was written), and the heat
     * count after this read.
     */
    public static class CacheObject {
        public byte[] mData;
        public byte[] mDescription;
        public byte mHeated;
    }

    /**
     * Returns null for an empty name or a size under 1 MiB, and also when init fails, for example
     * when another process holds the file lock.
     */
    public static ChocolateCache open(String fileName, int maxSize) {
        synchronized (ChocolateCache.class) {
            if (TextUtils.isEmpty(fileName)) {
                Ulog.e(LOG_TAG, "fileName is null");
                return null;
            }
            if (maxSize < FILESIZE_MIN) {
                Ulog.e(LOG_TAG, "size must larger than" + FILESIZE_MIN);
                return null;
            }
            // A second open of the same path returns the existing instance, and its maxSize is
            // ignored.
            ChocolateCache cache = pool.get(fileName);
            if (cache == null) {
                cache = new ChocolateCache();
                if (cache.init(fileName, maxSize)) {
                    pool.put(fileName, cache);
                    return cache;
                }
                cache = null;
            }
            return cache;
        }
    }

    protected ChocolateCache() {
        mLock = new ReentrantReadWriteLock();
        // 22 * 64 = 1408 bytes, the size of one 11-block index region.
        mCossObjectBuffer = ByteBuffer.allocate(CossObject.COSS_OBJECT_SIZE * 64);
        mHeaderByteBuffer = ByteBuffer.allocate(CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
        mBufferPool = new BufferPool();
    }

    public void setStatistics(CacheStatistics statistics) {
        try {
            mLock.writeLock().lock();
            mStatistics = statistics;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void close() {
        // The write lock is taken before the class lock, the order in which recoverDeleteFile
        // reaches close() from write, remove and clear.
        try {
            mLock.writeLock().lock();
            synchronized (ChocolateCache.class) {
                pool.remove(mFileName);
                mIsClosed = true;
                // Writes out any queued index entries so that the next load finds them through the
                // index chain instead of scanning for them.
                flushCossIndex(false);
                try {
                    if (mProcessLock != null) {
                        mProcessLock.release();
                    }
                    if (mFile != null) {
                        mFile.close();
                    }
                    if (mFileChannel != null) {
                        mFileChannel.close();
                    }
                } catch (IOException e) {
                    Ulog.e(LOG_TAG, "close file failed : on close cosscache :" + e.getMessage());
                }
                // Entries and pooled buffers are dropped; the instance stays unusable because
                // mIsClosed is set.
                mCossObjectMap.clear();
                mBufferPool.clear();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Called from the delete observer's thread; it only closes handles, and the next write, remove
     * or clear rebuilds the file through recoverDeleteFile.
     */
    private void closeFile() {
        try {
            mLock.writeLock().lock();
            Ulog.w(LOG_TAG, "CossCache: " + mCossCacheFile.toString()
                    + " has been delete & now close the handle");
            if (mProcessLock != null) {
                mProcessLock.release();
            }
            if (mFile != null) {
                mFile.close();
            }
            if (mFileChannel != null) {
                mFileChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Runs under the write lock at the start of write, remove and clear. If the file still exists
     * it only reopens a channel that closeFile closed; otherwise it re-runs init with the current
     * block count, which creates an empty file, and closes the cache if that fails.
     */
    private void recoverDeleteFile() {
        if (mCossCacheFile.exists()) {
            // Only the file handle is reopened on this path; mProcessLock is left as it is.
            if (!mFileChannel.isOpen()) {
                try {
                    mFile = new RandomAccessFile(mCossCacheFile.getAbsolutePath(), "rw");
                    mFileChannel = mFile.getChannel();
                } catch (Exception e) {
                    Ulog.e(LOG_TAG, "reopen file failed: " + e.getMessage());
                }
            }
            return;
        }
        Ulog.w(LOG_TAG, "CossCache: " + mFileName + " has been delete & recovering");
        try {
            if (mProcessLock != null) {
                mProcessLock.release();
            }
            if (mFile != null) {
                mFile.close();
            }
            if (mFileChannel != null) {
                mFileChannel.close();
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "close file failed : on delete event: " + e.getMessage());
        }
        // The current block count times 128 gives back the aligned byte size, so the rebuilt file
        // has the same capacity.
        if (!init(mFileName, (int) mCossCacheInfo.mMaxBlockNum * BLOCKSIZE)) {
            Ulog.w(LOG_TAG, "reinit failed : on delete event");
            close();
        }
        return;
    }

    /**
     * Sets default positions, opens and locks the file, registers the observer, then rebuilds
     * state from disk with loadFile. Records that were found only by scanning are queued again,
     * the file is trimmed to the block count, and the hot-distance limit is set. Returns false
     * when the instance is closed, the file cannot be created, or the lock is not obtained.
     */
    private boolean init(String fileName, int maxSize) {
        if (mIsClosed) {
            return false;
        }
        long begin = System.nanoTime();
        mFileName = fileName;
        mCossCacheFile = new File(fileName);
        // Creates missing parent directories so that createNewFile below can succeed.
        new File(mCossCacheFile.getParent()).mkdirs();
        mCossCacheInfo = new CossCacheInfo();
        // Defaults for a new file: info in block 0, first index region in blocks 1 to 11, data
        // from block 12, pass 0.
        mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
        mCossCacheInfo.mPreIndexPos = 0;
        mCossCacheInfo.mFDataPos =
                FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
        mCossCacheInfo.mPharse = 0;
        mCossCacheInfo.mBlockSize = BLOCKSIZE;

        // Rounds up to whole blocks and caps at 1 GiB; for example 1000000 bytes becomes 1000064,
        // which is 7813 blocks.
        int alignedSize = align(maxSize, BLOCKSIZE);
        alignedSize = alignedSize > FILESIZE_MAX ? FILESIZE_MAX : alignedSize;
        mCossCacheInfo.mMaxBlockNum = alignedSize / BLOCKSIZE;

        if (!mCossCacheFile.exists()) {
            try {
                mCossCacheFile.createNewFile();
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "create file failed: " + e.getMessage());
                return false;
            }
        }

        try {
            mFile = new RandomAccessFile(mCossCacheFile.getAbsolutePath(), "rw");
            mFileChannel = mFile.getChannel();
        } catch (Exception e) {
            Ulog.e(LOG_TAG, "open file failed: " + e.getMessage());
        }
        try {
            if (mFileChannel != null) {
                mProcessLock = mFileChannel.tryLock();
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "lock file failed: " + e.getMessage());
        }
        // Without the process lock the handles are closed and open() gets null, so no two
        // processes share one file through this class.
        if (mProcessLock == null) {
            try {
                if (mFile != null) {
                    mFile.close();
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "close file failed: on lock failed " + e.getMessage());
            }
            try {
                if (mFileChannel != null) {
                    mFileChannel.close();
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "close file failed: on lock failed " + e.getMessage());
            }
            return false;
        }

        mFileStateObserver = new FileOperationObserver(mCossCacheFile.getParent(),
                mCossCacheFile.getName());
        mFileStateObserver.startWatching();

        Ulog.d(LOG_TAG, "lock success process is " + android.os.Process.myPid());

        mCossObjectMap = new SparseArray<SparseArray<CossObject>>(1024);

        // Re-queuing the scanned records writes their entries into the new index region, so a
        // later flush records them in the chain.
        Vector<CossObject> recoveredObjects = loadFile();
        // Starts the pending index after the reserved header slot, discarding whatever loadFile
        // left in the buffer.
        mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
        if (recoveredObjects != null) {
            for (CossObject obj : recoveredObjects) {
                writeCossIndex(obj);
            }
        }

        try {
            // A file written with a larger capacity is cut back to the configured size.
            if (mFileChannel.size() > mCossCacheInfo.mMaxBlockNum * BLOCKSIZE) {
                Ulog.d(LOG_TAG, "file to be set smaller:to truncate file");
                mFileChannel.truncate(mCossCacheInfo.mMaxBlockNum * BLOCKSIZE);
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "file to be set smaller:to truncate file failed: " + e.getMessage());
        }

        // loadFile may have taken a smaller block count from the file; a larger configured size
        // raises it, and the file then grows as data is written.
        int newMaxBlockNum = alignedSize / BLOCKSIZE;
        if (newMaxBlockNum > mCossCacheInfo.mMaxBlockNum) {
            Ulog.d(LOG_TAG, "file to be set larger");
            mCossCacheInfo.mMaxBlockNum = alignedSize / BLOCKSIZE;
        }

        MAX_BLOCK_INTERFAL = mCossCacheInfo.mMaxBlockNum / 4;
        long end = System.nanoTime();
        Ulog.i(LOG_TAG, "chocloate cache item num : " + mCossObjectMap.size() + "init time cost: "
                + ((end - begin) / 1000 / 1000));

        return true;
    }

    /**
     * Rebuilds the map and write positions from the file. It reads block 0, walks the index chain
     * forward from block 1, and, if the first index names an index from the previous pass, walks
     * that chain backward. It then scans the blocks between the unflushed index region and that
     * end for record headers. Returns the scanned current-pass records for re-queuing, or null;
     * any failed check empties the file and writes a fresh info block and first index.
     */
    private Vector<CossObject> loadFile() {
        // Any failure inside this block falls through to resetting the file below.
        load: {
            try {
                // A file of 1536 bytes or less holds at most the info block and one index region,
                // so there is no data to recover and it is started over.
                if (mFileChannel.size() <= FILEINFO_BLOCKNUM * BLOCKSIZE + INDEX_BLOCKNUM * BLOCKSIZE) {
                    mFileChannel.truncate(0);
                    break load;
                }
            } catch (IOException e1) {
                Ulog.e(LOG_TAG, "clean file failed: on load file " + e1.getMessage());
            }

            try {
                // Block 0 is read into the last 128 bytes of the index buffer, leaving the front
                // free; the read must return a full block.
                mCossObjectBuffer.position(mCossObjectBuffer.capacity() - BLOCKSIZE);
                if (mFileChannel.read(mCossObjectBuffer, 0) < FILEINFO_BLOCKNUM * BLOCKSIZE) {
                    Ulog.w(LOG_TAG, "load file failed: on read info");
                    break load;
                }
                mCossObjectBuffer.position(mCossObjectBuffer.capacity() - BLOCKSIZE);
                CossCacheInfo fileInfo = CossCacheInfo.readCossInfo(mCossObjectBuffer);
                if (fileInfo.mCossCacheFlag != COSSCACHE_FLAG) {
                    Ulog.w(LOG_TAG, "load file failed: not a cosscache file");
                    break load;
                }
                if (fileInfo.mBlockSize != BLOCKSIZE) {
                    Ulog.w(LOG_TAG, "load file failed: err file info");
                    break load;
                }

                // A smaller configured size lowers the block count taken from the file; init then
                // truncates the file to match.
                if (fileInfo.mMaxBlockNum > mCossCacheInfo.mMaxBlockNum) {
                    Ulog.d(LOG_TAG, "file to be set smaller");
                    fileInfo.mMaxBlockNum = mCossCacheInfo.mMaxBlockNum;
                }

                // Copy also copies mFIndexPos and mFDataPos, which readCossInfo never reads, so
                // both become 0 here and are set by the walk below; mPreIndexPos is not copied.
                CossCacheInfo.Copy(fileInfo, mCossCacheInfo);

                // Loads the whole 11-block index region at block 1, whose header and entries
                // parseIndex adds to the map.
                mCossObjectBuffer.position(0);
                if (mFileChannel.read(mCossObjectBuffer, FILEINFO_BLOCKNUM * BLOCKSIZE) < mCossObjectBuffer
                        .capacity()) {
                    Ulog.w(LOG_TAG, "load file failed: on read first index");
                    break load;
                }
                mCossObjectBuffer.position(0);
                CossObjectIndex tmpIndex = parseIndex(mCossObjectBuffer, true);
                if (tmpIndex == null) {
                    Ulog.w(LOG_TAG, "load file failed: on parse first index");
                    break load;
                }

                int idxOffset = 0;
                boolean isBroken = false;
                // Index regions after the first record block 1 as their predecessor, because
                // flushCossIndex sets mPreIndexPos to the region it just wrote; so the walk
                // expects 1 when the first index has entries.
                if (tmpIndex.mObjectNum != 0 && tmpIndex.mNextIndexPos != INDEX_BLOCKNUM) {
                    idxOffset = FILEINFO_BLOCKNUM;
                }

                // An index rewritten at a wrap stores the last index of the ended pass as its
                // predecessor, so a value at or past block 12 means old-pass records remain later
                // in the file.
                int preIndexOffset = tmpIndex.mPreIndexPos;
                if (preIndexOffset >= FILEINFO_BLOCKNUM + INDEX_BLOCKNUM) {
                    isBroken = true;
                }
                // walk the index chain forward
                for (;;) {
                    // Each pass records the accepted index as predecessor and assumes the next one
                    // is where writing resumes, so when the walk stops mFIndexPos is the first
                    // index region not found on disk and mFDataPos (capped at the block count) the
                    // block after it.
                    mCossCacheInfo.mPreIndexPos = idxOffset;
                    idxOffset = tmpIndex.mNextIndexPos;
                    mCossCacheInfo.mFIndexPos =
                            (idxOffset < FILEINFO_BLOCKNUM) ? FILEINFO_BLOCKNUM : idxOffset;
                    mCossCacheInfo.mFDataPos = idxOffset + INDEX_BLOCKNUM;
                    mCossCacheInfo.mFDataPos =
                            mCossCacheInfo.mFDataPos > fileInfo.mMaxBlockNum ? fileInfo.mMaxBlockNum
                                    : mCossCacheInfo.mFDataPos;
                    // A next pointer of 1 or less marks the last index of a chain, as written for
                    // a new file or at a wrap.
                    if (idxOffset <= 1) {
                        break;
                    }
                    // The chain reaches the file end, so no old-pass records remain and the
                    // backward walk is skipped.
                    if (idxOffset >= fileInfo.mMaxBlockNum) {
                        isBroken = false;
                        break;
                    }
                    mCossObjectBuffer.position(0);
                    if (mFileChannel.read(mCossObjectBuffer, idxOffset * BLOCKSIZE) < mCossObjectBuffer
                            .capacity()) {
                        break;
                    }
                    mCossObjectBuffer.position(0);
                    tmpIndex = parseIndex(mCossObjectBuffer, true);
                    if (tmpIndex == null) {
                        break;
                    }
                    // Next pointers must strictly increase; a successor that does not lie after
                    // its own position ends the walk.
                    if (idxOffset >= tmpIndex.mNextIndexPos) {
                        break;
                    }
                    // A successor whose back pointer does not name the index before it comes from
                    // an older pass, which ends the walk.
                    if (tmpIndex.mPreIndexPos != mCossCacheInfo.mPreIndexPos) {
                        break;
                    }

                    if (idxOffset <= 1) {
                        break;
                    }
                }
                // walk the index chain backward from the first index's predecessor
                if (isBroken) {
                    int preOffset = preIndexOffset;
                    int tmpPreIndex = mCossCacheInfo.mMaxBlockNum;
                    while (true) {
                        if (preOffset <= 1) {
                            break;
                        }
                        if (preOffset >= fileInfo.mMaxBlockNum) {
                            break;
                        }
                        if (preOffset < mCossCacheInfo.mFIndexPos) {
                            break;
                        }
                        mCossObjectBuffer.position(0);
                        if (mFileChannel.read(mCossObjectBuffer, preOffset * BLOCKSIZE) < mCossObjectBuffer
                                .capacity()) {
                            break;
                        }
                        mCossObjectBuffer.position(0);
                        tmpIndex = parseIndex(mCossObjectBuffer, true);
                        if (tmpIndex == null) {
                            break;
                        }
                        tmpPreIndex = preOffset;
                        preOffset = tmpIndex.mPreIndexPos;
                    }
                    preIndexOffset = tmpPreIndex;
                }
                // No wrap has been recorded, so the scan runs to the end of the file in whole
                // blocks; for 200000 bytes that is (200000 + 127) / 128 = 1563.
                if (preIndexOffset == 0) {
                    preIndexOffset =
                            (int) ((mFileChannel.size() + BLOCKSIZE - 1) / BLOCKSIZE);
                }
                // Nothing lies between the current index region and the end bound, so the map
                // holds only indexed entries and no scan is needed.
                if (preIndexOffset <= mCossCacheInfo.mFIndexPos) {
                    return null;
                }

                Ulog.d(LOG_TAG, "recover data index: start: " + mCossCacheInfo.mFIndexPos + " end: "
                        + preIndexOffset);

                ByteBuffer bufKey = mBufferPool.obtainKeyBuffer();
                Vector<CossObject> recoveredObjects =
                        new Vector<CossObject>(63);

                // Each block is tried as a record start; blocks without the header flag or with
                // key length 0 are stepped over one at a time.
                for (int i = mCossCacheInfo.mFIndexPos; i < preIndexOffset; i++) {
                    mHeaderByteBuffer.position(0);
                    mFileChannel.read(mHeaderByteBuffer, i * BLOCKSIZE);
                    mHeaderByteBuffer.position(0);
                    CossObjectHeader headerRecovered =
                            CossObjectHeader.readObjectHeaderFix(mHeaderByteBuffer);
                    if (headerRecovered == null) {
                        continue;
                    }
                    if (headerRecovered.mKeyLen == 0) {
                        continue;
                    }
                    if (headerRecovered.mFlags != CossObjectHeader.COSS_OBJECT_HEADER_FLAG) {
                        continue;
                    }
                    // Reads the key into the front of a pooled buffer; the record is used only
                    // when all key bytes were read.
                    ByteBuffer bufKeyHead = ByteBuffer.wrap(bufKey.array(), 0, headerRecovered.mKeyLen);
                    long keyBytesRead =
                            mFileChannel.read(bufKeyHead, i * BLOCKSIZE
                                    + CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    if (keyBytesRead == headerRecovered.mKeyLen) {
                        bufKeyHead.position(0);
                        CossObjectHeader.readObjectHeaderKey(bufKeyHead, headerRecovered.mKeyLen,
                                headerRecovered);
                        CossObject objtRecovered =
                                CossObjectHeader.toCossObject(headerRecovered, i);

                        // Current-pass records have no flushed index entry yet, so they are
                        // returned for init to queue again; records from other passes are added
                        // only when no entry holds that key and category.
                        if (headerRecovered.mPharse == mCossCacheInfo.mPharse) {
                            recoveredObjects.add(objtRecovered);
                        } else {
                            addIndex2Map(objtRecovered, false, null);
                        }
                    }

                    // Skips the rest of the record; for example a 10-byte key, 300-byte value and
                    // no description take (25 + 10 + 300 + 127) / 128 = 3 blocks, and the loop's
                    // own increment supplies the third step.
                    i += (CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE + headerRecovered.mKeyLen
                            + headerRecovered.mDataLen + headerRecovered.mDescriptionLen + BLOCKSIZE - 1)
                            / BLOCKSIZE - 1;

                    // A current-pass record moves the data position just past its last block, so
                    // new writes append after it.
                    if (headerRecovered.mPharse == mCossCacheInfo.mPharse) {
                        mCossCacheInfo.mFDataPos = i + 1;
                    }
                }
                mBufferPool.recycleKeyBuffer(bufKey);
                return recoveredObjects;
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "load file failed: " + e.getMessage());
            }
        }
        // Reached by any break out of the load block: the file is emptied and, when the truncate
        // took effect, rewritten from position 0.
        try {
            mFileChannel.truncate(0);
        } catch (IOException e1) {
            Ulog.e(LOG_TAG, "clean file failed: on load file " + e1.getMessage());
        }
        try {
            if (mFileChannel.size() == 0) {
                mCossObjectBuffer.position(0);
                CossCacheInfo.writeCossInfo(mCossObjectBuffer, mCossCacheInfo);
                mCossObjectBuffer.position(BLOCKSIZE);
                CossObjectIndex tmpIndex = new CossObjectIndex();
                // Next pointer 1 and predecessor 0 make the next load stop its walk at once and
                // skip the backward walk.
                tmpIndex.mNextIndexPos = FILEINFO_BLOCKNUM;
                tmpIndex.mObjectNum = 0;
                tmpIndex.mPharse = 0;
                tmpIndex.mPreIndexPos = 0;
                CossObjectIndex.writeCossIndex(mCossObjectBuffer, tmpIndex);

                mFileChannel.write(ByteBuffer.wrap(mCossObjectBuffer.array(), 0,
                        mCossObjectBuffer.position()));
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "write coss header failed: " + e.getMessage());
        }

        return null;
    }

    /**
     * Reads an index header and its entries from the buffer at its current position, adding each
     * entry to the map with the given loadMode. Returns null when the header flag does not match
     * or the count does not fit: 64 entries would need (64 + 1) * 22 = 1430 bytes, more than the
     * 1408 available.
     */
    private CossObjectIndex parseIndex(ByteBuffer buf, boolean loadMode) {
        CossObjectIndex tmpIndex = CossObjectIndex.readCossIndex(buf);
        if (tmpIndex == null) {
            return null;
        }

        if ((tmpIndex.mObjectNum + 1) * CossObject.COSS_OBJECT_SIZE > mCossObjectBuffer.capacity()) {
            return null;
        }

        for (int i = 0; i < tmpIndex.mObjectNum; i++) {
            CossObject tmp = CossObject.readOneObject(buf);
            addIndex2Map(tmp, loadMode, tmpIndex);
        }

        return tmpIndex;
    }

    /**
     * Entries with hash 0, with a position at or past the block count, or with a phase different
     * from the index that lists them are rejected. In loadMode a later entry replaces the stored
     * one for its category; otherwise it only fills an empty slot.
     */
    private void addIndex2Map(CossObject objt, boolean loadMode, CossObjectIndex index) {
        SparseArray<CossObject> objectMap;
        if (objt == null || objt.mKeyHash == 0) {
            Ulog.e(LOG_TAG, "err hashcode 0: on load file");
            return;
        }

        if (objt.mFpos >= mCossCacheInfo.mMaxBlockNum || (index != null && objt.mPharse != index.mPharse)) {
            Ulog.e(LOG_TAG, "err object: on load file");
            return;
        }

        // Length 0 marks a removal, so it does not count toward the average entry size.
        if (objt.mDataLen != 0) {
            mCacheSizeSum += objt.mDataLen;
            mCacheNumSum++;
        }

        objectMap = mCossObjectMap.get(objt.mKeyHash);
        if (objectMap == null) {
            objectMap = new SparseArray<ChocolateCache.CossObject>(1);
            mCossObjectMap.put(objt.mKeyHash, objectMap);
        }
        if (objectMap.get(objt.mCategory) == null || loadMode) {
            objectMap.put(objt.mCategory, objt);
        }
    }

    /**
     * Rounds up to a multiple of base, which must be a power of two; align(1000000, 128) =
     * 1000064.
     */
    private int align(int value, int base) {
        return (value + base - 1) & ~(base - 1);
    }

    public CacheObject read(String key) {
        return read(key, 0);
    }

    /**
     * Looks up the newest entry for key and category, checks that its blocks are intact, then
     * reads header, key, value and description from disk. The stored key must equal the argument,
     * which handles hash collisions. The read raises the entry's heat; after unlocking, a hot
     * entry is written again at the write position. Returns null on any miss or mismatch.
     */
    public CacheObject read(String key, int category) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        boolean needHeatedWrite = false;
        CossObject objHeatedCheck = null;
        CacheObject result = null;
        ByteBuffer bufKey = null;

        long beginTime = 0;

        try {
            // The write lock, because a read prunes stale entries from the maps and SparseArray
            // is not safe to change from two threads at once; hasCategorys and hasCache do the same.
            mLock.writeLock().lock();
            if (mIsClosed) {
                return null;
            }

            if (!mCossCacheFile.exists()) {
                return null;
            }

            beginTime = System.nanoTime();
            SparseArray<CossObject> objectMap;

            // Keys with equal hashCode and category share one map slot; the key compare below
            // tells them apart and treats a mismatch as a miss.
            int hashCode = key.hashCode();
            objectMap = mCossObjectMap.get(hashCode);
            if (objectMap == null) {
                return null;
            }
            // An inner map emptied by earlier pruning is removed here.
            if (objectMap.size() == 0) {
                mCossObjectMap.remove(hashCode);
                return null;
            }

            CossObject objt = objectMap.get(category);
            objHeatedCheck = objt;
            if (objt == null) {
                return null;
            }

            // The record's blocks have been reused, so the stale entry is dropped.
            if (isOverWrited(objt)) {
                objectMap.remove(category);
                return null;
            }
            int idxOffset = objt.mFpos * BLOCKSIZE;
            bufKey = mBufferPool.obtainKeyBuffer();
            // the fixed header is read into the tail of the key buffer
            bufKey.position(ChocolateCache.MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
            long cnt = mFileChannel.read(bufKey, idxOffset);
            if (cnt != CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE) {
                Ulog.w(LOG_TAG, "read cache header failed");
                return null;
            }
            bufKey.position(ChocolateCache.MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
            CossObjectHeader header = CossObjectHeader.readObjectHeaderFix(bufKey);

            // The stored header must match the requested key's byte length and the size limits
            // before buffers are allocated for it.
            if (header == null
                    || header.mKeyLen != CossObjectHeader.key2Byte(key).length
                    || header.mDataLen + header.mDescriptionLen > ChocolateCache.MAX_VALUE_LEN
                    || header.mKeyLen > ChocolateCache.MAX_KEY_LEN) {
                Ulog.w(LOG_TAG, "err cache data");
                return null;
            }

            idxOffset += CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE;
            // Key bytes go to the front of the same buffer; the header is serialised again before
            // any write-back, so an overlap with the tail does not matter.
            cnt = mFileChannel.read(ByteBuffer.wrap(bufKey.array(), 0, header.mKeyLen), idxOffset);
            if (header.mKeyLen != cnt) {
                Ulog.w(LOG_TAG, "read cache key err");
                return null;
            }
            CossObjectHeader.readObjectHeaderKey(bufKey, header.mKeyLen, header);
            if (!key.equals(header.mKey)) {
                Ulog.w(LOG_TAG, "hash Conflict");
                return null;
            }
            // Value and description follow the key directly on disk, so each read offset is the
            // previous one plus the previous length.
            ByteBuffer bufData = ByteBuffer.allocate(header.mDataLen);
            idxOffset += header.mKeyLen;
            cnt = mFileChannel.read(bufData, idxOffset);
            if (cnt != header.mDataLen) {
                Ulog.w(LOG_TAG, "read data failed");
                return null;
            }
            ByteBuffer bufDes = ByteBuffer.allocate(header.mDescriptionLen);
            idxOffset += header.mDataLen;
            cnt = mFileChannel.read(bufDes, idxOffset);
            if (cnt != header.mDescriptionLen) {
                Ulog.w(LOG_TAG, "read description failed");
                return null;
            }
            result = new CacheObject();
            result.mData = bufData.array();
            result.mDescription = bufDes.array();

            // Index entries are always stored with heat 0, so the first read after a load starts
            // from the count saved in the record header.
            if (objt.mHeatedCount == 0) {
                objt.mHeatedCount = header.mHeatedCount;
            }
            result.mHeated = objt.heatCossObject();

            if (!mFIFO) {
                // The count is saved at 3, 6, ... up to 30; a count of 9 rewrites the 25-byte
                // header in place, while at 33 and above only the in-memory count grows.
                if (objt.mHeatedCount % HEATED_STEP == 0
                        && objt.mHeatedCount <= HEATED_STEP * MAX_HEATED_STEP) {
                    header.mHeatedCount = objt.mHeatedCount;
                    bufKey.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    CossObjectHeader.writeObjectHeaderFix(bufKey, header);
                    bufKey.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);

                    mFileChannel.write(bufKey, objt.mFpos * BLOCKSIZE);
                }
            }

            return result;
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "read cache failed: " + e.getMessage());
        } finally {
            if (bufKey != null) {
                mBufferPool.recycleKeyBuffer(bufKey);
            }
            // The hot check runs while the lock is still held; entries that are not refreshed get
            // their statistics here.
            if (objHeatedCheck != null && isHot(objHeatedCheck) && result != null) {
                needHeatedWrite = true;
            } else if (mStatistics != null) {
                if (result != null) {
                    long endTime = System.nanoTime();
                    long costTime = (endTime - beginTime) / 1000 / 1000;
                    mStatistics.readPerformace(costTime);
                    mStatistics.hitProportion(true);

                } else {
                    mStatistics.hitProportion(false);
                }
            }

            // The lock is released before the refreshing write(), which takes it again. Statistics
            // for a refreshed entry are recorded afterwards, so the cost includes the rewrite.
            mLock.writeLock().unlock();
            // write() takes the lock again and appends a new copy whose header and entry carry
            // heat 0, which replaces the map entry; isRefresh keeps it out of write statistics.
            if (needHeatedWrite) {
                write(key, category, result.mData, result.mDescription, true);
                try {
                    mLock.readLock().lock();
                    if (mStatistics != null && result != null) {
                        long endTime = System.nanoTime();
                        long costTime = (endTime - beginTime) / 1000 / 1000;
                        mStatistics.readPerformace(costTime);
                        mStatistics.hitProportion(true);
                    }
                } finally {
                    mLock.readLock().unlock();
                }

            }
        }

        return null;
    }

    public void set2FIFO(boolean fifo) {
        mFIFO = fifo;
    }

    /**
     * Measures how many blocks the write position must advance before it reaches the entry, and
     * calls the entry hot when that distance in bytes is below 50 * heat step * average entry
     * size. For example, with 8192 blocks, an entry in this pass at block 100 and the write
     * position at 7000, the distance is 8192 - 7000 + 100 = 1292. With heat 7 (step 2) and an
     * average of 2000 bytes, 1292 * 128 = 165376 is below 200000, so the entry is hot.
     */
    protected boolean isHot(CossObject objt) {
        if (mFIFO) {
            return false;
        }
        int currentDis = 0;
        // An entry from this pass lies behind the write position, so the writer must wrap before
        // reaching it; an entry from the previous pass lies ahead.
        if (objt.mPharse == mCossCacheInfo.mPharse) {
            currentDis = mCossCacheInfo.mMaxBlockNum - mCossCacheInfo.mFDataPos + objt.mFpos;
        } else {
            currentDis = objt.mFpos - mCossCacheInfo.mFDataPos;
        }
        if (currentDis > MAX_BLOCK_INTERFAL) {
            return false;
        }
        // Heat below 3 gives step 0 and a hot distance of 0, so an entry is never hot until it has
        // been read three times.
        int heatedStep = objt.mHeatedCount / HEATED_STEP;
        heatedStep = heatedStep > MAX_HEATED_STEP ? MAX_HEATED_STEP : heatedStep;
        float avgSize = (float) mCacheSizeSum / mCacheNumSum;
        int hotDistance = (int) (HOT_FACTOR * heatedStep * avgSize);
        if (currentDis * BLOCKSIZE < hotDistance) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the record on disk and queues a length-0 entry for the current pass, which hides it
     * now and after a reload because later index entries replace earlier ones. Returns true when
     * nothing was stored, and false only when queueing the entry fails.
     */
    public boolean remove(String key, int category) {
        if (key == null) {
            return false;
        }
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }

            // Rebuilds the file first if it was deleted, so the entry is queued into a live file.
            recoverDeleteFile();
            long beginTime = System.nanoTime();
            SparseArray<CossObject> objectMap;
            boolean flushObjects = true;
            int hashCode = key.hashCode();
            objectMap = mCossObjectMap.get(hashCode);
            if (objectMap == null) {
                return true;
            }

            CossObject objt = objectMap.get(category);
            if (objt == null) {
                return true;
            }

            // Changes the mapped object itself, so lookups miss at once; its old block position is
            // kept.
            objt.mDataLen = 0;
            objt.mPharse = mCossCacheInfo.mPharse;
            flushObjects = writeCossIndex(objt);

            if (flushObjects && mStatistics != null) {
                long endTime = System.nanoTime();
                long costTime = (endTime - beginTime) / 1000 / 1000;
                mStatistics.writePerformace(costTime, objt.mDataLen);
            }
            return flushObjects;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean remove(String key) {
        return remove(key, 0);
    }

    /**
     * Returns the categories of the key whose records are still intact, highest first because
     * SparseArray keeps keys in ascending order and the loop runs from the end, or null when none
     * remain. Stale entries are collected first and removed after the loop.
     */
    public int[] hasCategorys(String key) {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return null;
            }
            SparseArray<CossObject> objectMap;

            int hashCode = key.hashCode();
            objectMap = mCossObjectMap.get(hashCode);
            if (objectMap == null) {
                return null;
            }
            int categoryNum = objectMap.size();
            if (categoryNum == 0) {
                mCossObjectMap.remove(hashCode);
                return null;
            }
            List<Integer> categoryList = new ArrayList<Integer>(5);
            List<Integer> tempRemoveList = new ArrayList<Integer>();

            for (int i = 1; i <= categoryNum; i++) {
                CossObject objt = objectMap.valueAt(categoryNum - i);
                if (isOverWrited(objt)) {
                    tempRemoveList.add(objt.mCategory);
                    continue;
                }
                categoryList.add(objt.mCategory);
            }
            for (Integer category : tempRemoveList) {
                objectMap.remove(category);
            }
            if (objectMap.size() == 0) {
                mCossObjectMap.remove(hashCode);
            }
            if (categoryList.size() == 0) {
                return null;
            }
            int[] categorys = new int[categoryList.size()];
            int index = 0;
            for (Integer category : categoryList) {
                categorys[index] = category;
                index++;
            }
            return categorys;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Checks only the in-memory entry and whether its blocks are intact; the record on disk is not
     * read, so a later read can still miss on a key mismatch.
     */
    public boolean hasCache(String key, int category) {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }
            SparseArray<CossObject> objectMap;

            int hashCode = key.hashCode();

            objectMap = mCossObjectMap.get(hashCode);
            if (objectMap == null) {
                return false;
            }
            if (objectMap.size() == 0) {
                mCossObjectMap.remove(hashCode);
                return false;
            }

            CossObject objt = objectMap.get(category);

            if (objt == null || isOverWrited(objt)) {
                return false;
            }
            return true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Length 0 or a null entry counts as overwritten. An entry from this pass is intact only
     * before the write position; one from the previous pass is intact at or after it, or inside
     * the index region that this pass has not yet written. For example, with the index region at
     * 3000 and data at 3011, an old-pass entry at 5000 or 3005 is intact and one at 2000 is gone;
     * anything older is always gone.
     */
    private boolean isOverWrited(CossObject objt) {
        if (objt == null) {
            return true;
        }
        if (objt.mDataLen == 0) {
            return true;
        }
        if (objt.mPharse == mCossCacheInfo.mPharse) {
            if (objt.mFpos < mCossCacheInfo.mFDataPos) {
                return false;
            }
        } else if (objt.mPharse + 1 == mCossCacheInfo.mPharse) {
            if (objt.mFpos >= mCossCacheInfo.mFDataPos
                    || ((objt.mFpos >= mCossCacheInfo.mFIndexPos)
                            && (objt.mFpos < mCossCacheInfo.mFIndexPos + INDEX_BLOCKNUM))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops every entry isOverWrited already rejects, and every key left with no categories;
     * removals are collected and applied after each loop. It runs just before a wrap advances the
     * phase.
     */
    private void cleanOverWriteMap() {
        int objtSize = mCossObjectMap.size();
        List<Integer> removeKeyList = new ArrayList<Integer>(1024);
        List<Integer> removeCategoryList = new ArrayList<Integer>(5);

        for (int i = 1; i <= objtSize; i++) {
            SparseArray<CossObject> objectMap = mCossObjectMap.valueAt(objtSize - i);
            int key = mCossObjectMap.keyAt(objtSize - i);

            int categoryNum = objectMap.size();

            for (int j = 1; j <= categoryNum; j++) {
                CossObject objt = objectMap.valueAt(categoryNum - j);
                if (isOverWrited(objt)) {
                    removeCategoryList.add(objt.mCategory);
                }
            }

            for (Integer category : removeCategoryList) {
                objectMap.remove(category);
            }
            removeCategoryList.clear();
            if (objectMap.size() == 0) {
                removeKeyList.add(key);
            }
        }
        for (Integer key : removeKeyList) {
            mCossObjectMap.remove(key);
        }
    }

    /**
     * First, when at least one entry is queued (position 44 or more), writes the index header into
     * slot 0 and the region to the current index position. The next index region then starts at
     * the current data position, so indexes and data alternate. Second, wraps when data has
     * reached the file end or checkFull is set. Returns false only when the index write fails, and
     * then keeps the entries queued.
     */
    private boolean flushCossIndex(boolean checkFull) {
        int recordedOffset = mCossObjectBuffer.position();
        if (recordedOffset >= CossObject.COSS_OBJECT_SIZE + CossObject.COSS_OBJECT_SIZE) {
            mCossObjectBuffer.position(0);
            CossObjectIndex objIndex = new CossObjectIndex();
            // Records where the next index region will be, which is what loadFile follows; with 63
            // entries the position is 22 + 63 * 22 = 1408 and the count 1408 / 22 - 1 = 63.
            objIndex.mNextIndexPos = mCossCacheInfo.mFDataPos;
            objIndex.mObjectNum =
                    (byte) (recordedOffset / CossObject.COSS_OBJECT_SIZE - 1);
            objIndex.mPharse = mCossCacheInfo.mPharse;
            objIndex.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(mCossObjectBuffer, objIndex);
            try {
                mFileChannel.write(
                        ByteBuffer.wrap(mCossObjectBuffer.array(), 0, recordedOffset),
                        (mCossCacheInfo.mFIndexPos * BLOCKSIZE));
                // The next data starts after the 11 blocks reserved for the next index region.
                mCossCacheInfo.mPreIndexPos = mCossCacheInfo.mFIndexPos;
                mCossCacheInfo.mFIndexPos = mCossCacheInfo.mFDataPos;
                mCossCacheInfo.mFDataPos += INDEX_BLOCKNUM;
                mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "write file info failed: " + e.getMessage());
                mCossObjectBuffer.position(recordedOffset);
                return false;
            }
        }
        // The wrap runs after any pending flush, so entries written in this pass are already on
        // disk under an index.
        if (mCossCacheInfo.mFDataPos >= mCossCacheInfo.mMaxBlockNum || checkFull) {
            cleanOverWriteMap();
            ByteBuffer tmp = mBufferPool.obtainKeyBuffer();

            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;

            // Records of the ended pass become previous-pass records, which isOverWrited keeps
            // until the write position passes them.
            mCossCacheInfo.mPharse++;

            // Rewrites block 0 with the new phase and block 1 with an empty index whose
            // predecessor is the last index of the ended pass, so loadFile can find the old pass
            // by walking backward.
            CossCacheInfo.writeCossInfo(tmp, mCossCacheInfo);
            tmp.position(BLOCKSIZE);
            CossObjectIndex tmpIndex = new CossObjectIndex();
            tmpIndex.mNextIndexPos = FILEINFO_BLOCKNUM;
            tmpIndex.mObjectNum = 0;
            tmpIndex.mPharse = mCossCacheInfo.mPharse;
            tmpIndex.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(tmp, tmpIndex);
            try {
                mFileChannel.write(ByteBuffer.wrap(tmp.array(), 0, tmp.position()), 0);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "write file info failed: " + e.getMessage());
            }
            mBufferPool.recycleKeyBuffer(tmp);
        }
        return true;
    }

    /**
     * Appends the entry to the pending index region and flushes when there is no room for another;
     * the map is updated only after that succeeds. When the flush fails, the entry is taken back
     * out of the buffer and false is returned.
     */
    private boolean writeCossIndex(CossObject objt) {
        int recordedOffset = mCossObjectBuffer.position();
        CossObject.writeOneObject(mCossObjectBuffer, objt);
        if (mCossObjectBuffer.position() + CossObject.COSS_OBJECT_SIZE > mCossObjectBuffer
                .capacity()) {
            if (!flushCossIndex(false)) {
                mCossObjectBuffer.position(recordedOffset);
                return false;
            }
        }
        addIndex2Map(objt, true, null);
        return true;
    }

    /**
     * Checks the arguments and limits before locking, rebuilds the file if it was deleted, and
     * wraps when the record does not fit. It then writes header, key, value and description in one
     * gathering write at the data position. The entry is queued last; if that fails, the data
     * position is rolled back so the blocks are reused.
     */
    private boolean write(String key, int category, byte[] value, byte[] valueDescription,
            boolean isRefresh) {
        if (TextUtils.isEmpty(key) || value == null || value.length == 0) {
            return false;
        }
        short des_len = 0;
        if (valueDescription != null) {
            // The length is cast before checking; the check below uses the array length itself, so
            // a description over 32767 bytes is rejected whatever the cast produced.
            des_len = (short) valueDescription.length;
        }
        CossObjectHeader header = new CossObjectHeader((byte) 0, value.length, des_len, key,
                category);
        if (header.mKeyLen > ChocolateCache.MAX_KEY_LEN
                || header.mDataLen + des_len > ChocolateCache.MAX_VALUE_LEN
                || header.mDataLen == 0
                || (valueDescription != null && valueDescription.length > Short.MAX_VALUE)) {
            Ulog.w(LOG_TAG, "key need less than " + ChocolateCache.MAX_KEY_LEN
                    + "byte; value need less than " + ChocolateCache.MAX_VALUE_LEN + " byte;");
            Ulog.w(LOG_TAG, "key is " + key + "value length is " + value.length);
            return false;
        }
        try {
            mLock.writeLock().lock();

            if (mIsClosed) {
                return false;
            }

            recoverDeleteFile();
            CossObject objt;
            long beginTime = System.nanoTime();
            // A 20-byte key, 1000-byte value and 50-byte description take 25 + 20 + 1000 + 50 =
            // 1095 bytes, which rounds up to 9 blocks.
            int blockNum =
                    (CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE + header.mKeyLen
                            + header.mDataLen + des_len + BLOCKSIZE - 1)
                            / BLOCKSIZE;
            if (!mCossCacheFile.exists()) {
                return false;
            }
            long availableBytes = 0;
            // getAvailableBytes exists only from API 18, so older devices multiply block count by
            // block size.
            StatFs stat = new StatFs(mCossCacheFile.getAbsolutePath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            } else {
                availableBytes = stat.getAvailableBytes();
            }
            // If the record would pass the file end, or the disk lacks room for it, the cache
            // wraps and overwrites from block 12 instead of growing the file.
            if (mCossCacheInfo.mFDataPos + blockNum > mCossCacheInfo.mMaxBlockNum
                    || availableBytes < (long) blockNum * BLOCKSIZE) {
                if (!flushCossIndex(true)) {
                    return false;
                }
            }
            // The entry takes the current phase and position, so isOverWrited treats it as intact
            // right after the write.
            header.mPharse = mCossCacheInfo.mPharse;
            objt = CossObjectHeader.toCossObject(header, mCossCacheInfo.mFDataPos);
            ByteBuffer head = null;
            ByteBuffer bufKey = mBufferPool.obtainKeyBuffer();
            try {
                mHeaderByteBuffer.position(0);
                CossObjectHeader.writeObjectHeaderFix(mHeaderByteBuffer, header);
                mHeaderByteBuffer.position(0);
                head = mHeaderByteBuffer;
                ByteBuffer bufKeyHead = ByteBuffer.wrap(bufKey.array(), 0, header.mKeyLen);
                CossObjectHeader.WriteObjectHeaderKey(bufKeyHead, header);
                bufKeyHead.position(0);

                ByteBuffer[] bufs;
                if (valueDescription != null) {
                    bufs =
                            new ByteBuffer[] {
                                    head, bufKeyHead, ByteBuffer.wrap(value),
                                    ByteBuffer.wrap(valueDescription)
                            };
                } else {
                    bufs =
                            new ByteBuffer[] {
                                    head, bufKeyHead, ByteBuffer.wrap(value)
                            };
                }

                // Records start on a block boundary; the unused tail of their last block is left
                // as it was.
                mFileChannel.position(mCossCacheInfo.mFDataPos * BLOCKSIZE);
                mFileChannel.write(bufs);
                mCossCacheInfo.mFDataPos += blockNum;

                if (writeCossIndex(objt)) {
                    if (mStatistics != null && !isRefresh) {
                        long endTime = System.nanoTime();
                        long costTime = (endTime - beginTime) / 1000 / 1000;
                        mStatistics.writePerformace(costTime, objt.mDataLen);
                    }
                    return true;
                }
                mCossCacheInfo.mFDataPos -= blockNum;
                return false;
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "write data failed: " + e.getMessage());
                return false;
            } finally {
                if (bufKey != null) {
                    mBufferPool.recycleKeyBuffer(bufKey);
                }
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean write(String key, int category, byte[] value, byte[] valueDescription) {
        return write(key, category, value, valueDescription, false);
    }

    public boolean write(String key, byte[] value, byte[] valueDescription) {
        return write(key, 0, value, valueDescription, false);
    }

    public boolean write(String key, byte[] value) {
        return write(key, 0, value, null, false);
    }

    /**
     * Keeps only the info block, drops the map and the queued entries, and resets positions; phase
     * and block count stay. A file this short is started over by loadFile on the next open.
     */
    public boolean clear() {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }
            recoverDeleteFile();
            try {
                // Cuts away every index region and record, leaving block 0 in place.
                mFileChannel.truncate(FILEINFO_BLOCKNUM * BLOCKSIZE);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "clear data failed: " + e.getMessage());
                return false;
            }
            mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
            mCossObjectMap.clear();
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mPreIndexPos = 0;
            return true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Returns the file length in bytes, not the size of live data, without taking the lock; an I/O
     * error gives 0.
     */
    public long getCacheSize() {
        try {
            return mFileChannel.size();
        } catch (IOException e) {
            return 0;
        }

    }

    /**
     * On disk this takes 13 bytes in block 0: flag, block count, phase and block size. The
     * positions exist only in memory and are rebuilt by loadFile.
     */
    static class CossCacheInfo {
        private int mCossCacheFlag = ChocolateCache.COSSCACHE_FLAG;
        private int mFIndexPos;
        private int mPreIndexPos;
        private int mMaxBlockNum;
        private int mFDataPos;
        private byte mPharse;
        private int mBlockSize;

        /**
         * Field order here is the on-disk order that readCossInfo reads back.
         */
        public static void writeCossInfo(ByteBuffer buf, CossCacheInfo cossCacheInfo) {
            if (cossCacheInfo == null || buf == null) {
                return;
            }

            buf.putInt(cossCacheInfo.mCossCacheFlag);
            buf.putInt(cossCacheInfo.mMaxBlockNum);
            buf.put(cossCacheInfo.mPharse);
            buf.putInt(cossCacheInfo.mBlockSize);
        }

        public static CossCacheInfo readCossInfo(ByteBuffer buf) {
            if (buf == null) {
                return null;
            }
            CossCacheInfo tmp = new CossCacheInfo();

            tmp.mCossCacheFlag = buf.getInt();
            tmp.mMaxBlockNum = buf.getInt();
            tmp.mPharse = buf.get();
            tmp.mBlockSize = buf.getInt();

            return tmp;
        }

        /**
         * Copies positions, block count, phase and block size, but not the flag or mPreIndexPos.
         */
        public static void Copy(CossCacheInfo infoSource, CossCacheInfo infoTarget) {
            infoTarget.mFIndexPos = infoSource.mFIndexPos;
            infoTarget.mMaxBlockNum = infoSource.mMaxBlockNum;
            infoTarget.mFDataPos = infoSource.mFDataPos;
            infoTarget.mPharse = infoSource.mPharse;
            infoTarget.mBlockSize = infoSource.mBlockSize;
        }
    }

    /**
     * 4 + 1 + 1 + 4 + 4 + 8 = 22 bytes, the same as an entry, so the header fills slot 0 of an
     * index region. The pointers are block numbers of the neighbouring index regions.
     */
    static class CossObjectIndex {
        public static final int COSS_OBJECT_INDEX_FLAG = 428216579;

        public int mFlags = COSS_OBJECT_INDEX_FLAG;
        public byte mPharse;
        public byte mObjectNum;
        public int mPreIndexPos;
        public int mNextIndexPos;
        // 保留字段
        public long m4Extends = 0;

        public static void writeCossIndex(ByteBuffer buf, CossObjectIndex idx) {
            if (idx == null || buf == null) {
                return;
            }
            buf.putInt(idx.mFlags);

            buf.put(idx.mPharse);
            buf.put(idx.mObjectNum);
            buf.putInt(idx.mPreIndexPos);
            buf.putInt(idx.mNextIndexPos);
            buf.putLong(idx.m4Extends);
        }

        /**
         * Returns null after reading only the flag when it does not match, so the buffer has moved
         * 4 bytes.
         */
        public static CossObjectIndex readCossIndex(ByteBuffer buf) {
            CossObjectIndex tmp = new CossObjectIndex();

            tmp.mFlags = buf.getInt();
            if (tmp.mFlags != COSS_OBJECT_INDEX_FLAG) {
                return null;
            }

            tmp.mPharse = buf.get();
            tmp.mObjectNum = buf.get();
            tmp.mPreIndexPos = buf.getInt();
            tmp.mNextIndexPos = buf.getInt();
            tmp.m4Extends = buf.getLong();

            return tmp;
        }
    }

    /**
     * Record header: a 25-byte fixed part followed on disk by the key bytes, then the value, then
     * the description.
     */
    static class CossObjectHeader {
        public static final int COSS_OBJECT_HEADER_FLAG = 538052376;

        public static final short COSS_OBJECT_HEADER_FIXSIZE = 25;// 元静态部分

        public int mFlags = COSS_OBJECT_HEADER_FLAG;

        public byte mPharse;
        public int mDataLen;
        public short mDescriptionLen;
        public short mKeyLen;
        public int mCategory;

        public byte mHeatedCount;
        public byte m4Extends1;
        public short m4Extends2;
        public int m4Extends3;

        // 可变部分
        public String mKey;

        /**
         * The key length is its byte count in the default charset; a null key leaves it 0 for the
         * caller to set.
         */
        public CossObjectHeader(byte phase, int dataLen, short descriptionLen, String key,
                int category) {
            this.mKey = key;
            if (mKey != null) {
                byte[] keyBytes = key.getBytes();
                mKeyLen = (short) (keyBytes.length);
            }

            this.mPharse = phase;
            this.mDataLen = dataLen;
            this.mDescriptionLen = descriptionLen;
            this.mCategory = category;
        }

        /**
         * Builds an index entry at block startIndex; its length is value plus description, and it
         * needs a non-null key for the hash.
         */
        public static CossObject toCossObject(CossObjectHeader objHeader, int startIndex) {
            if (objHeader == null) {
                return null;
            }

            CossObject tmp = new CossObject();

            tmp.mDataLen = objHeader.mDataLen + objHeader.mDescriptionLen;
            tmp.mPharse = objHeader.mPharse;
            tmp.mKeyHash = objHeader.mKey.hashCode();
            tmp.mHeatedCount = objHeader.mHeatedCount;

            tmp.mFpos = startIndex;
            tmp.mCategory = objHeader.mCategory;

            return tmp;
        }

        /**
         * Writes 4 + 1 + 4 + 2 + 4 + 2 + 1 + 1 + 2 + 4 = 25 bytes, the order readObjectHeaderFix
         * reads back.
         */
        public static void writeObjectHeaderFix(ByteBuffer buf, CossObjectHeader objHeader) {
            if (objHeader == null || buf == null) {
                return;
            }

            buf.putInt(objHeader.mFlags);
            buf.put(objHeader.mPharse);
            buf.putInt(objHeader.mDataLen);
            buf.putShort(objHeader.mDescriptionLen);
            buf.putInt(objHeader.mCategory);
            buf.putShort(objHeader.mKeyLen);
            buf.put(objHeader.mHeatedCount);
            buf.put(objHeader.m4Extends1);
            buf.putShort(objHeader.m4Extends2);
            buf.putInt(objHeader.m4Extends3);
        }

        /**
         * The buffer needs room for the key's byte length, which write checks against MAX_KEY_LEN.
         */
        public static void WriteObjectHeaderKey(ByteBuffer buf, CossObjectHeader objHeader) {
            if (objHeader == null || buf == null) {
                return;
            }
            byte[] keyBytes = objHeader.mKey.getBytes();
            buf.put(keyBytes);
        }

        public static CossObjectHeader readObjectHeaderFix(ByteBuffer buf) {
            if (buf == null) {
                return null;
            }
            if (buf.getInt() != COSS_OBJECT_HEADER_FLAG) {
                return null;
            }
            // Java evaluates arguments left to right, so phase, data length, description length
            // and category are read in their write order.
            CossObjectHeader tmp =
                    new CossObjectHeader(buf.get(), buf.getInt(), buf.getShort(), null, buf.getInt());
            tmp.mKeyLen = buf.getShort();
            tmp.mHeatedCount = buf.get();
            tmp.m4Extends1 = buf.get();
            tmp.m4Extends2 = buf.getShort();
            tmp.m4Extends3 = buf.getInt();

            return tmp;
        }

        /**
         * Decodes the first keyLen bytes of the backing array whatever the buffer position, so the
         * key must start at offset 0.
         */
        public static void readObjectHeaderKey(ByteBuffer buf, int keyLen, CossObjectHeader objHeader) {
            if (objHeader == null) {
                return;
            }
            objHeader.mKey = new String(buf.array(), 0, keyLen);
        }

        public static byte[] key2Byte(String key) {
            return key.getBytes();
        }

    }

    /**
     * Index entry of 22 bytes: block position, phase, heat, key hash, stored length (value plus
     * description), category and a spare int.
     */
    static class CossObject {
        public static final short COSS_OBJECT_SIZE = 22;

        public int mFpos;
        public byte mPharse;
        public byte mHeatedCount;
        public int mKeyHash;
        public int mDataLen;
        public int mCategory;

        public int m4Extends = 0;

        /**
         * The count stops at 127, the largest byte value.
         */
        public byte heatCossObject() {
            if (mHeatedCount < Byte.MAX_VALUE) {
                mHeatedCount++;
            }
            return mHeatedCount;
        }

        public static void writeOneObject(ByteBuffer buf, CossObject objt) {
            if (objt == null || buf == null) {
                return;
            }

            buf.putInt(objt.mFpos);
            buf.put(objt.mPharse);
            // Heat is never saved in the index; read() takes it from the record header instead.
            buf.put((byte) 0);
            buf.putInt(objt.mKeyHash);
            buf.putInt(objt.mDataLen);
            buf.putInt(objt.mCategory);
            buf.putInt(objt.m4Extends);
        }

        public static CossObject readOneObject(ByteBuffer buf) {
            if (buf == null) {
                return null;
            }

            CossObject tmp = new CossObject();
            tmp.mFpos = buf.getInt();
            tmp.mPharse = buf.get();
            tmp.mHeatedCount = buf.get();
            tmp.mKeyHash = buf.getInt();
            tmp.mDataLen = buf.getInt();
            tmp.mCategory = buf.getInt();
            tmp.m4Extends = buf.getInt();

            return tmp;
        }

    }

    /**
     * Keeps up to five 1024-byte buffers, last in first out; extras are dropped on recycle. Access
     * is synchronised.
     */
    static class BufferPool {
        private final int KEY_BUFFER_CAPACITY = 5;
        private List<ByteBuffer> mKeyBuffer = new ArrayList<ByteBuffer>();

        /**
         * Hands out the most recently returned buffer with its position reset and its old contents
         * left, or a new 1024-byte buffer when the pool is empty.
         */
        public ByteBuffer obtainKeyBuffer() {
            synchronized (mKeyBuffer) {
                int objtSize = mKeyBuffer.size();
                if (objtSize > 0) {
                    ByteBuffer tmp = mKeyBuffer.get(objtSize - 1);
                    mKeyBuffer.remove(objtSize - 1);
                    tmp.position(0);
                    return tmp;
                }
                return ByteBuffer.allocate(MAX_KEY_LEN);
            }
        }

        /**
         * The caller must stop using a buffer once it is returned, because another caller may get
         * it next.
         */
        public void recycleKeyBuffer(ByteBuffer bufKey) {
            if (bufKey == null) {
                return;
            }
            synchronized (mKeyBuffer) {
                if (mKeyBuffer.size() < KEY_BUFFER_CAPACITY) {
                    mKeyBuffer.add(bufKey);
                }
            }
        }

        public void clear() {
            synchronized (mKeyBuffer) {
                mKeyBuffer.clear();
            }
        }
    }

    /**
     * Watches the parent directory for DELETE events only; its events arrive on the FileObserver
     * thread.
     */
    class FileOperationObserver extends FileObserver {

        private String mCossFileDir;

        public FileOperationObserver(String path, String fileName) {
            super(path, FileObserver.DELETE);
            mCossFileDir = path;
        }

        @Override
        public void onEvent(int event, String filename) {
            int action = event & FileObserver.ALL_EVENTS;

            switch (action) {
            case FileObserver.DELETE:
                // The reported name is relative, so it is joined with the directory; only a pool
                // entry whose key equals that absolute path is found and closed.
                ChocolateCache cache = pool.get(new File(mCossFileDir, filename).getAbsolutePath());
                if (cache != null) {
                    cache.closeFile();
                }
                break;

            default:
                break;
            }
        }
    }
}
