/*
 * Stand-in for com.fourthpass.billing.midp.TrialOnLaunches, a billing library's trial that ends after
 * a number of launches. It keeps the launches used in a record store of its own. It never answers
 * "bought": once LAUNCHES launches are used up, the trial stays expired.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {
    private static final int LAUNCHES = 5;
    private static final String STORE = "trialLaunches";

    /**
     * True once every launch of the trial is used.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return usedLaunches() >= LAUNCHES;
    }

    /**
     * Counts this launch as used.
     */
    public static void setIsCheckedExpiration() {
        byte[] data = {(byte)(usedLaunches() + 1)};
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("trial store Error " + e);
        }
    }

    private static int usedLaunches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int used = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
            store.closeRecordStore();
            return used;
        } catch (RecordStoreException e) {
            // A store that cannot be read counts as used up.
            return LAUNCHES;
        }
    }
}
