package com.zaltetro.lib.soundrecorder;

import android.content.Context;
import android.os.Bundle;

import com.zaltetro.lib.utils.KFFileUtils;

import java.io.File;

/**
 * Records voice clips into the SDK's voice folder. The recording itself runs in
 * KFRecorderService; this class keeps the screen-side state: 0 idle, 1 recording.
 */
public class KFRecorder {

    private static final int IDLE_STATE = 0;
    private static final int RECORDING_STATE = 1;

    private static final String SAMPLE_PATH_KEY = "sample_path";
    private static final String SAMPLE_LENGTH_KEY = "sample_length";

    // getAmplitude divides the peak amplitude by this, so loud speech gives about 0 to 12.
    private static final double AMPLITUDE_DIVISOR = 2700.0;

    public interface OnStateChangedListener {
        public void onStateChanged(int state);

        public void onError(int error);
    }

    private Context m_context;
    private OnStateChangedListener m_onStateChangedListener = null;
    private int m_state = IDLE_STATE;
    private File m_sampleFile = null;
    // Length of the last finished sample in whole seconds.
    private int m_sampleLength = 0;
    private long m_sampleStart = 0;

    public KFRecorder(Context context) {
        m_context = context;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        m_onStateChangedListener = listener;
    }

    public int state() {
        return m_state;
    }

    public int sampleLength() {
        return m_sampleLength;
    }

    public File sampleFile() {
        return m_sampleFile;
    }

    /**
     * Records to name + extension in the voice folder (KFFileUtils.getVoiceWritePath).
     * outputFileFormat is a MediaRecorder.OutputFormat value, 3 being AMR narrow band.
     * maxFileSize is in bytes, -1 for no limit. If the recording cannot start, the state stays
     * idle and the error arrives through the service broadcast.
     */
    public void startRecording(int outputFileFormat, String name, String extension, boolean highQuality, long maxFileSize) {
        stop();

        m_sampleFile = new File(KFFileUtils.getVoiceWritePath(name + extension));
        m_sampleLength = 0;
        KFRecorderService.startRecording(m_context, outputFileFormat, m_sampleFile.getAbsolutePath(), highQuality, maxFileSize);

        if (KFRecorderService.isRecording()) {
            m_sampleStart = KFRecorderService.getStartTime();
            setState(RECORDING_STATE);
        }
    }

    /**
     * Ends a running recording. The sample file and its length are kept; a recording shorter
     * than a second counts as one second.
     */
    public void stop() {
        if (KFRecorderService.isRecording()) {
            KFRecorderService.stopRecording(m_context);
        }
        setState(IDLE_STATE);
    }

    /**
     * Stops and forgets the current sample. The file itself is not deleted.
     */
    public void reset() {
        stop();
        m_sampleLength = 0;
        m_sampleFile = null;
        m_state = IDLE_STATE;
        signalStateChanged(IDLE_STATE);
    }

    /**
     * Peak amplitude since the last call divided by 2700, or 0 when not recording.
     */
    public double getAmplitude() {
        if (!KFRecorderService.isRecording()) {
            return 0;
        }
        return KFRecorderService.getMaxAmplitude() / AMPLITUDE_DIVISOR;
    }

    /**
     * Brings the local state in line with the service. Returns false when they cannot be
     * reconciled (this recorder thinks it records but the service does not, or a sample was
     * started and never finished); the caller then resets.
     */
    public boolean syncStateWithService() {
        if (KFRecorderService.isRecording()) {
            m_state = RECORDING_STATE;
            m_sampleStart = KFRecorderService.getStartTime();
            m_sampleFile = new File(KFRecorderService.getFilePath());
            return true;
        } else if (m_state == RECORDING_STATE) {
            return false;
        } else if (m_sampleFile != null && m_sampleLength == 0) {
            return false;
        }
        return true;
    }

    /**
     * Sets the state, as reported by the service broadcast. Going from recording to idle
     * finishes the sample length.
     */
    public void setState(int state) {
        if (state == m_state) {
            return;
        }

        if (m_state == RECORDING_STATE && state == IDLE_STATE && m_sampleFile != null) {
            m_sampleLength = (int) ((System.currentTimeMillis() - m_sampleStart) / 1000);
            if (m_sampleLength == 0) {
                m_sampleLength = 1;
            }
        }
        m_state = state;
        signalStateChanged(m_state);
    }

    /**
     * Passes an error code from the service on to the listener.
     */
    public void setError(int error) {
        if (m_onStateChangedListener != null) {
            m_onStateChangedListener.onError(error);
        }
    }

    public void saveState(Bundle recorderState) {
        if (m_sampleFile == null) {
            return;
        }
        recorderState.putString(SAMPLE_PATH_KEY, m_sampleFile.getAbsolutePath());
        recorderState.putInt(SAMPLE_LENGTH_KEY, m_sampleLength);
    }

    /**
     * Takes over a sample saved by saveState, if its file still exists.
     */
    public void restoreState(Bundle recorderState) {
        String samplePath = recorderState.getString(SAMPLE_PATH_KEY);
        if (samplePath == null) {
            return;
        }
        int sampleLength = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
        if (sampleLength == -1) {
            return;
        }

        File file = new File(samplePath);
        if (!file.exists()) {
            return;
        }
        if (m_sampleFile != null && m_sampleFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            return;
        }

        m_sampleFile = file;
        m_sampleLength = sampleLength;
        signalStateChanged(IDLE_STATE);
    }

    private void signalStateChanged(int state) {
        if (m_onStateChangedListener != null) {
            m_onStateChangedListener.onStateChanged(state);
        }
    }
}
