package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Emoji data of the input panel and the folders where downloaded emotion files are kept.
 */
public class EmoUtils {

    /**
     * Root of the downloaded emotion files, ending with a separator: a set of type "t" keeps
     * emotionPath + "t/name.gif" and emotionPath + "t/name_cover.png".
     */
    public static String emotionPath = emotionRoot();

    /**
     * The classic panel: one cell per entry of EmojiUtils.emojis, so each 21-cell page ends with
     * the delete cell (-1).
     */
    public static final List<ClassicEmojiItemInfo> classicEmotion = buildClassicEmotion();

    /**
     * The image panel: no emoji images ship with the module, so it holds no cells and the panel
     * uses the classic text set.
     */
    public static final List<ClassicEmojiItemInfoNew> classicEmotionNew = Collections.emptyList();

    /**
     * The GIF emotion set: no set ships with the module, so the GIF tab is left out of the panel.
     */
    public static final List<GifEmotionItemInfo> youyouEmotion = new ArrayList<>();

    private static String emotionRoot() {
        Context context = BaseContextUtil.getApplicationContext();
        File root = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(root, "emotion").getAbsolutePath() + File.separator;
    }

    private static List<ClassicEmojiItemInfo> buildClassicEmotion() {
        List<ClassicEmojiItemInfo> list = new ArrayList<>(EmojiUtils.emojis.length);
        for (int code : EmojiUtils.emojis) {
            list.add(new ClassicEmojiItemInfo(code));
        }
        return Collections.unmodifiableList(list);
    }

    public static String getEmotionFolder(String type) {
        return emotionPath + type;
    }

    public static String getEmotionPath(String name, String type) {
        return getEmotionFolder(type) + File.separator + name + ".gif";
    }

    public static String getEmotionCoverPath(String name, String type) {
        return getEmotionFolder(type) + File.separator + name + "_cover.png";
    }

    /**
     * Lays out one emoji page: columns across, rows of vpHeight / rows each, and the height left
     * over split into rows + 1 equal gaps above, between and below the rows.
     */
    public static void initEmotionGridView(GridView gridView, int columns, int rows, int width, int height, int vpHeight, int itemSpace) {
        int gap = (height - vpHeight) / (rows + 1);
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(columns);
        gridView.setPadding(itemSpace, gap, itemSpace, gap);
        gridView.setHorizontalSpacing(itemSpace);
        gridView.setVerticalSpacing(gap);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public static void backspace(EditText editText) {
        EmojiUtils.backspace(editText);
    }
}
