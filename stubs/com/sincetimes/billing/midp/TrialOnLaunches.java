/*
 * Stand-in for the trial/billing library (not its code): counts the launches in a record store and
 * lets them through while within MasUrl.MAS_EXPIRATION_LAUNCHES. Past that the answer is unpaid.
 */
package com.sincetimes.billing.midp;

import com.brabetix.billing.midp.MasUrl;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
    private static final String STORE = "masTrialLaunches";

    /**
     * Counts this launch. True while the count is within the allowed launches, false (unpaid)
     * after that or when the count cannot be kept.
     */
    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int launches = 1;
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                launches = (record[0] & 0xff) + 1;
                store.setRecord(1, new byte[] {(byte) Math.min(launches, 255)}, 0, 1);
            } else {
                store.addRecord(new byte[] {1}, 0, 1);
            }
            store.closeRecordStore();
            return launches <= MasUrl.MAS_EXPIRATION_LAUNCHES;
        } catch (Exception e) {
            return false;
        }
    }
}
