// Stand-in for the Amazon IAP SDK v1, which no registry serves: where a page of purchase updates begins.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset(0);
	final int index;

	Offset(int index) {
		this.index = index;
	}
}
