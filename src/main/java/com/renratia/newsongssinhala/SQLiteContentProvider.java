/*
 * Abstract ContentProvider base that holds a Boolean flag kept separately per thread.
 */
package com.renratia.newsongssinhala;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
