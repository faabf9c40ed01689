/*
 * Abstract content provider base holding a per-thread Boolean flag.
 */
package com.brineno.savvydev;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
