/*
 * Lets menu lists read a title and an int type from any entry, and get back the model the entry
 * wraps.
 */
package ctrip.android.imbridge.model.selfmenu;

public interface IActionData<T> {
    public String getTitle();
    public T originModel();
    public int getType();
}
