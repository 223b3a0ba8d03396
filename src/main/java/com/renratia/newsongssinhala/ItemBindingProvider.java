/*
 * Supplies the ItemBindingUtils an adapter uses to inflate and fill its items.
 */
package com.renratia.newsongssinhala;

/**
 * Gives an adapter the way to make and fill its item views.
 */
public interface ItemBindingProvider {
	ItemBindingUtils getItemBindingUtils();
}
