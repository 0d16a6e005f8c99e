package ctrip.android.imkit.widget.emoji;

/**
 * One cell of the classic emoji panel: a Unicode code point, -1 for the delete cell or 0 for a
 * blank filler cell.
 */
public class ClassicEmojiItemInfo {
    private final int code;

    public ClassicEmojiItemInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The text inserted into the input; empty for the delete and blank cells.
     */
    public String getValue() {
        return code > 0 ? new String(Character.toChars(code)) : "";
    }

    @Override
    public String toString() {
        return "ClassicEmojiItemInfo{code=" + code + ", value=" + getValue() + "}";
    }
}
