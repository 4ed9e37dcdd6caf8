/*
 * Reuses an earlier success only for the same non-empty account, within five minutes by the local
 * clock, while server-side expiry is still ahead.
 */
package com.seltavel.cinema;

final class MembershipPolicy {
    private MembershipPolicy() {}

    static boolean reusable(String account, String successfulAccount, long successfulAt,
                            long now, long serverNow, long expiresAt) {
        return account != null && !account.isEmpty()
                && account.equals(successfulAccount)
                && successfulAt >= 0
                && now >= successfulAt
                && now - successfulAt < 300000
                && expiresAt > serverNow;
    }
}
