/*
 * Holds one list row: either a ringtone with title, info, resource and lock state, or a NATIVE_AD
 * placeholder that stores only the index of its ad. The two constructors build these two kinds.
 */
package com.lorveto;

public class RingtoneItem {

    String title;
    String resource;
    String info;
    String nativeAdButtonTitle;
    State state;
    int nativeAdIndexInOriginalList;

    public enum State {
        /**
         * getValue gives 0, 1 and 2 for UNLOCKED, LOCKED and NATIVE_AD.
         */
        UNLOCKED(0), LOCKED(1), NATIVE_AD(2);
        private final int state;

        State(int s) {
            state = s;
        }

        public int getValue() {
            return state;
        }
    }

    public RingtoneItem(int nativeAdIndexInOriginalList, State state) {
        this.nativeAdIndexInOriginalList = nativeAdIndexInOriginalList;
        this.state = state;
    }

    public RingtoneItem(String title, String info, String resource, State state) {
        // Drops one leading zero, for example "07 Song" becomes "7 Song"; a null title throws.
        if (title.startsWith("0")) {
            this.title = title.substring(1);
        } else {
            this.title = title;
        }
        this.info = info;
        this.state = state;
        this.resource = resource;
    }

    public void setNativeAdButtonTitle(String title) {
        this.nativeAdButtonTitle = title;
    }

    public void setNativeAdIndexInOriginalList(int index) {
        this.nativeAdIndexInOriginalList = index;
    }
}
