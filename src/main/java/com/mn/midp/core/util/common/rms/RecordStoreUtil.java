package com.mn.midp.core.util.common.rms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Simple utility class for intuitive reading/writing of record store records.
 */
public class RecordStoreUtil {
  /**
   * Set a record. If the record does not exist, it gets added.
   * @param rs the record store
   * @param recordId the record ID
   * @param record the record data
   * @throws javax.microedition.rms.RecordStoreException if anything goes wrong
   */
  public static void writeRecord(RecordStore rs, int recordId, byte[] record) throws RecordStoreException {
    try {
      rs.setRecord(recordId, record, 0, record.length);
    } catch (InvalidRecordIDException e) {
      // setRecord failed because the ID does not exist yet; it can only be created if it lies at
      // or beyond the next ID the store will hand out.
      int nextId = rs.getNextRecordID();
      if (nextId > recordId) {
        // the record ID cannot be reached by adding records
        throw e;
      }
      // Empty records are added as filler until the store's next ID reaches recordId, since IDs
      // can only be allocated in sequence.
      while (rs.getNextRecordID() < recordId) {
        rs.addRecord(null, 0, 0);
      }
      int id = rs.addRecord(record, 0, record.length);
      // Another writer adding records in between could shift the ID, so the result is checked
      // rather than assumed.
      if (id != recordId) {
        throw new RecordStoreException("Could not store as wished with recordID " + recordId + ", but only with recordID " + id + ".");
      }
    }
  }

  /**
   * Read the record with the given ID as a DataInputStream. Returns null if said record store does not yet exist.
   * @param storeName the name of the record store
   * @param recordId the record ID
   * @return null if there is no such record
   * @throws javax.microedition.rms.RecordStoreException if anything goes wrong
   * @throws java.io.IOException declared for callers reading the stream
   */
  public static DataInputStream readRecord(String storeName, int recordId) throws RecordStoreException, IOException {
    try {
      // Opened with createIfNecessary false, so a missing store leads to the null return below
      // instead of creating it.
      RecordStore rs = RecordStore.openRecordStore(storeName, false);
      try {
        byte[] record = rs.getRecord(recordId);
        return record != null ? new DataInputStream(new ByteArrayInputStream(record)) : null;
      } finally {
        // The whole record is already copied into the byte array, so the store can be closed
        // before the stream is read.
        rs.closeRecordStore();
      }
    } catch (RecordStoreNotFoundException e) {
      return null;
    }
  }
}
