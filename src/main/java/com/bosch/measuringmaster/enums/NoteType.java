/*
 * Note kinds keyed by ordinal; fromOrdinal returns None outside 0 to 5, and reordering the
 * constants changes which kind each number maps to.
 */
package com.bosch.measuringmaster.enums;

public enum NoteType {
    None,
    Text,
    Image,
    TextBox,
    Audio,
    Todos;

    public static NoteType fromOrdinal(int ordinal) {
        for (NoteType item : NoteType.values()) {
            if (item.ordinal() == ordinal) return item;
        }

        return None;
    }
}
