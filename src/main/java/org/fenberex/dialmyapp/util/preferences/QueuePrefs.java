/*
 * Persistent first-in-first-out queue of strings kept in its own SharedPreferences file. Each
 * record is stored under "q" plus a running index, with the head index under "r" and the next free
 * index under "w". A head of -1 means the queue is empty. put and remove update both counters in
 * memory and on disk and commit synchronously, and every public method is synchronized on the
 * instance.
 */
package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueuePrefs {
    private final SharedPreferences prefs;
    private long write;
    // -1 marks an empty queue
    private long read;

    public QueuePrefs(Context context, String prefFileName) {
        prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        read = prefs.getLong("r", -1);
        // When the stored head shows an empty queue, writing restarts at index 0 whatever "w"
        // holds.
        write = read == -1 ? 0 : prefs.getLong("w", 0);
    }

    public synchronized String get() {
        return read != -1 ? prefs.getString("q" + read, null) : null;
    }

    public synchronized List<String> getAll() {
        if (read == -1)
            return Collections.emptyList();

        List<String> res = new ArrayList<String>();
        // Walks from the head up to, but not including, write. For example, read=2 and write=5
        // returns q2, q3 and q4 in that order.
        for (long x = read; x != write; x++)
            res.add(prefs.getString("q" + x, null));
        return res;
    }

    public synchronized void put(String qRecord) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("q" + write, qRecord);
        // The first put into an empty queue makes the slot just written the head; write was reset
        // to 0 on emptying, so both indices start at 0.
        if (read == -1)
            edit.putLong("r", read = 0);
        edit.putLong("w", ++write);
        edit.commit();
    }

    public synchronized void remove() {
        remove(1);
    }

    public synchronized long size() {
        return read == -1 ? 0 : write - read;
    }

    public synchronized void remove(int sz) {
        if (read != -1) {
            SharedPreferences.Editor edit = prefs.edit();
            for (int i = 0; i != sz; ++i) {
                // Deletes the head record and advances. For example, read=3, write=5 and remove(5)
                // deletes q3 and q4; read then equals write, so both reset, "w" becomes 0, head
                // becomes -1 and the loop stops early.
                edit.remove("q" + read++);
                if (read == write) {
                    edit.putLong("w", read = write = 0);
                    read = -1;
                    break;
                }
            }
            edit.putLong("r", read);
            edit.commit();
        }
    }
}
