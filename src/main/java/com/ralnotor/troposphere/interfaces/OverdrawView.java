package com.ralnotor.troposphere.interfaces;

/**
 * A content view that keeps room at its bottom for a view drawn over it
 */
public interface OverdrawView {
	void setBottomOverdraw(int bottomOverdraw);
}
