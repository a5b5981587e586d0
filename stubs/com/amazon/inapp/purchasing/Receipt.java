// Stand-in for the Amazon IAP SDK v1, which no registry serves: a receipt for an owned item.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final Item item;

	Receipt(Item item) {
		this.item = item;
	}

	public String getSku() {
		return item.getSku();
	}

	public Item.ItemType getItemType() {
		return item.getItemType();
	}
}
