package ctrip.android.imkit.widget.emoji;

/**
 * One cell of the image emoji panel: code is the drawable shown in the cell (-1 for the delete
 * cell, 0 for a blank one) and value the classic emoji it stands for.
 */
public class ClassicEmojiItemInfoNew {
    private final int code;
    private final ClassicEmojiItemInfo value;

    public ClassicEmojiItemInfoNew(int code, ClassicEmojiItemInfo value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public ClassicEmojiItemInfo getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ClassicEmojiItemInfoNew{code=" + code + ", value=" + value + "}";
    }
}
