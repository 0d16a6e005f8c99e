package ctrip.android.imkit.contract;

/**
 * Base of every presenter contract that a BasePresenterFragment holds.
 */
public interface BasePresenter {
}
