package com.android.tools.r8;

/**
 * Stand-in for the base class that the R8 compiler gives desugared records. Outside code: it
 * holds nothing; CatalogSignals.Info extends it.
 */
public abstract class RecordTag {
}
