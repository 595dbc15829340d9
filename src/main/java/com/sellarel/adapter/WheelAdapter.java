/*
 * Contract for supplying a wheel's item strings by position, their count and a maximum length.
 */
package com.sellarel.adapter;

public interface WheelAdapter {
	
	public int getItemsCount();

	public String getItem(int position);

	public int getMaximumLength();
	
}
