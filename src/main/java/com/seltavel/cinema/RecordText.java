/*
 * Builds record-style text, Type[name=value, …], by pairing each ';'-separated name with the value
 * at the same index of the array.
 */
package com.seltavel.cinema;

/** Record-style text for classes written out as records: {@code Info[added=…, updated=…]}. */
final class RecordText {
    private RecordText() { }

    /** names lists the fields in the order of values, separated by ';'. */
    static String of(Object[] values, Class<?> type, String names) {
        // An empty names string yields Type[]; values past the last name are left out, and fewer
        // values than names throw.
        String[] fields = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
        for (int index = 0; index < fields.length; index++) {
            if (index > 0) text.append(", ");
            text.append(fields[index]).append('=').append(values[index]);
        }
        return text.append(']').toString();
    }
}
