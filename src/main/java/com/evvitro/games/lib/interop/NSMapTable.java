/*
 * A mutable dictionary whose constructor passes only capacity on; keymem and valuemem are accepted
 * but neither stored nor used.
 */
package com.evvitro.games.lib.interop;

public class NSMapTable<K, V> extends com.evvitro.games.lib.interop.NSMutableDictionary<K, V>{
    private static final long serialVersionUID = 1L;
    public static int NSMapTableWeakMemory = 0x1;
    public static int NSMapTableStrongMemory = 0x2;

    public NSMapTable(int keymem, int valuemem, int capacity) {
        super(capacity);
    }
}
