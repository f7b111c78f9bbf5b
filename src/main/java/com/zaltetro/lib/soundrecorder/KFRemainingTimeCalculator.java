package com.zaltetro.lib.soundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Holds what bounds a voice recording: free space on external storage, an optional file size
 * limit, and the bit rate the recording grows at.
 */
public class KFRemainingTimeCalculator {

    private File m_sdcardDirectory;
    // The file being recorded and its size limit in bytes; no file means no limit.
    private File m_recordingFile = null;
    private long m_maxBytes = 0;
    private int m_bytesPerSecond = 0;

    public KFRemainingTimeCalculator() {
        m_sdcardDirectory = Environment.getExternalStorageDirectory();
    }

    public void setFileSizeLimit(File file, long maxBytes) {
        m_recordingFile = file;
        m_maxBytes = maxBytes;
    }

    /**
     * Drops the file size limit before a new recording.
     */
    public void reset() {
        m_recordingFile = null;
        m_maxBytes = 0;
    }

    /**
     * True while external storage has more than one free block.
     */
    public boolean diskSpaceAvailable() {
        StatFs fs = new StatFs(m_sdcardDirectory.getAbsolutePath());
        return fs.getAvailableBlocks() > 1;
    }

    /**
     * The bit rate is in bits per second, e.g. 16384 for the AMR recordings.
     */
    public void setBitRate(int bitRate) {
        m_bytesPerSecond = bitRate / 8;
    }
}
