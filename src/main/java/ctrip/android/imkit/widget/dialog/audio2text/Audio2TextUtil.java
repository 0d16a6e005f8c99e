/*
 * Converts a recorded file with Utils.pcm2Amr into a new AMR file with a UUID name in the IM audio
 * folder, then measures its duration. The source file is deleted only after a successful
 * conversion. The duration is capped at SpeechHelper.MAX_TIME.
 */
package ctrip.android.imkit.widget.dialog.audio2text;

import android.content.Context;

import ctrip.android.imkit.manager.SpeechHelper;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.utils.FileUtil;

import java.io.File;
import java.util.UUID;

public class Audio2TextUtil {

    /**
     * If conversion fails, path stays null and time stays 0, and only the cap runs. Otherwise time
     * comes from getAmrDuration, and the finally block falls back to measureAudioTimeSync whenever
     * that call throws or returns 0.
     */
    public static Audio2TextResult processOriginAudio(Context activity, String recordFilePath) {
        LogUtil.e("SpeechView", " recordFilePath=" + recordFilePath);
        Audio2TextResult result = new Audio2TextResult();
        final String path = generalFilePath();
        if (Utils.pcm2Amr(recordFilePath, path)) {
            result.path = path;
            LogUtil.e("SpeechView", " convert success!! mVoiceFilePath=" + result.path);
            if (recordFilePath != null) {
                File tempFile = new File(recordFilePath);
                tempFile.delete();
            }
            try {
                result.time = CTChatPlayerManager.getAmrDuration(new File(result.path));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (result.time == 0) {
                    result.time = CTChatPlayerManager.getInstance(activity).measureAudioTimeSync(result.path);
                }
            }
        }
        // Clamps time down to MAX_TIME when MAX_TIME is the smaller value.
        if (Float.compare(SpeechHelper.MAX_TIME, result.time) < 0) {
            result.time = (int) SpeechHelper.MAX_TIME;
        }
        return result;
    }

    /**
     * Creates the folder if it is absent and returns an absolute path; the file itself is not
     * created here.
     */
    private static String generalFilePath() {
        File dir = new File(FileUtil.IM_AUDIO_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String mVoiceFileName = UUID.randomUUID().toString() + ".amr";
        File file = new File(dir, mVoiceFileName);
        return file.getAbsolutePath();
    }

}
