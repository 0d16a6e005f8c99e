/*
 * A pair of callbacks, one for choosing an emoji and one for backspace.
 */
package ctrip.android.imkit.widget.emoji;

public  interface EmojiOperationListener {
	public void selectedEmoji(EmojiItemInfo eb);

	public void selectedBackSpace();
}
