/*
 * Declares an empty public final class in the cinema package, with no members.
 */
package com.seltavel.cinema;

public final class AccountDialog$$ExternalSyntheticBackport0 {}
