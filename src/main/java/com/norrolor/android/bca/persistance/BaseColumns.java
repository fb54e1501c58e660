/*
 * Supplies the row-id column name to table classes that implement it.
 */
package com.norrolor.android.bca.persistance;

public interface BaseColumns {
  static final String _ID = "_id";
}
