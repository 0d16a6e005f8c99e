package ctrip.android.imkit.widget.emoji;

/**
 * One cell of ChatEmojiPan: a Unicode code point, or -1 for the delete cell.
 */
public class EmojiItemInfo {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The emoji text for the code point; empty for the delete (-1) and blank (0) cells.
     */
    public String getValue() {
        return code > 0 ? new String(Character.toChars(code)) : "";
    }

    @Override
    public String toString() {
        return "EmojiItemInfo{code=" + code + ", value=" + getValue() + "}";
    }
}
