/*
 * Reads new rows from a device event table kept as a ring in input registers. A three-register
 * header gives the stored row count, the 16-bit number of the latest event and a number used to
 * find that event's slot. The last event number read is kept between calls, so each refresh
 * fetches only rows not yet delivered and passes them to listeners in chunks of at most ten. When
 * more events have occurred than the table holds, listeners are told how many were lost first.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusEventRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusEvents {
    // Listener interface
    public interface IModbusEvents {
        void onNewEventsFound(List<ModbusEventRow> events);
        void onEventLost(int count);
    }
    private static final int MAX_EVENT_COUNT_IN_ONE_TRANSFER = 10;
    // Bridge listener
    CopyOnWriteArrayList<IModbusEvents> mListeners = new CopyOnWriteArrayList<>();
    public void addListener(IModbusEvents listener) { if(mListeners.indexOf(listener) == -1) mListeners.add(listener); }
    public void removeListener(IModbusEvents listener) { mListeners.remove(listener); }
    // Data
    List<ModbusEventRow> mEvents = new ArrayList<>();
    /**
     * Event numbers wrap at 65536; -1 means nothing has been read yet, so the next refresh takes
     * every stored row.
     */
    private int mLastReadEventNumber;
    /**
     * Number of row slots in the ring, used to wrap the row index.
     */
    private final int mMaxEventsCount;
    private final int mTableStartAddr;

    public ModbusEvents(int maxEventsCount, int tableStartAddr) {
        mMaxEventsCount = maxEventsCount;
        mTableStartAddr = tableStartAddr;
        mLastReadEventNumber = -1;
    }
    public void reset() { mLastReadEventNumber = -1; }

    public void refreshEvents(ISerialPort serial, int slaveId, ModbusRtuMaster master) throws IOException, SerialPortException {
        // Read index / meta data
        int[] reg = master.readInputRegisters(serial, slaveId, mTableStartAddr, 3);
        int actualEventsCount = reg[0];
        int mostRecentEventNumber = reg[1];
        int topEventNumber = reg[2];
        // An unchanged latest event number means there is nothing new to read.
        if(mLastReadEventNumber == mostRecentEventNumber) return;   // No new events
        int eventsToRead;
        // First read: all events in the table are to read
        if(mLastReadEventNumber < 0) {
            eventsToRead = actualEventsCount;
            // Starts just before the oldest stored event; for example, with 5 stored and latest
            // number 3, this gives -2, wrapped to 65534.
            mLastReadEventNumber = mostRecentEventNumber - actualEventsCount;
            if(mLastReadEventNumber < 0) mLastReadEventNumber += (1 << 16);
        } else {
            eventsToRead = mostRecentEventNumber - mLastReadEventNumber;
            // Wraps across the 16-bit rollover; for example, last read 65534 and latest 2 gives
            // -65532 + 65536 = 4 new events.
            if(eventsToRead < 0) eventsToRead += (1 << 16);
        }
        // Check if some events were lost
        if(eventsToRead > actualEventsCount) {
            for(IModbusEvents listener : mListeners)
                listener.onEventLost(eventsToRead - actualEventsCount);
            eventsToRead = actualEventsCount;
            // Only the rows still in the table can be read, so reading resumes at the oldest of
            // them.
            mLastReadEventNumber = mostRecentEventNumber - eventsToRead;
            if(mLastReadEventNumber < 0) mLastReadEventNumber += (1 << 16);
        }
        int lastIndex = mostRecentEventNumber - topEventNumber;
        if(lastIndex < 0) lastIndex += (1 << 16);
        // First slot to read, wrapped in the ring; for example, slot 2 with 5 events in 20 slots
        // gives -2, so reading starts at slot 18.
        int currentIndex = lastIndex - eventsToRead + 1;
        if(currentIndex < 0) currentIndex += mMaxEventsCount;
        // Read events by chunks of at most MAX_EVENT_COUNT_IN_ONE_TRANSFER events
        while(eventsToRead > 0) {
            int count;
            if (lastIndex >= currentIndex) {
                count = lastIndex - currentIndex + 1;
            } else {
                // When the rows wrap past the end of the ring, this chunk stops at the last slot;
                // in the example, slots 18 and 19 are read, then slots 0 to 2.
                count = mMaxEventsCount - currentIndex;
            }
            if (count > MAX_EVENT_COUNT_IN_ONE_TRANSFER)
                count = MAX_EVENT_COUNT_IN_ONE_TRANSFER;
            // Rows are read at tableStartAddr + 2 + slot × REG_COUNT, REG_COUNT registers per row.
            reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + 2 + currentIndex * ModbusEventRow.REG_COUNT, count * ModbusEventRow.REG_COUNT);
            mLastReadEventNumber = (mLastReadEventNumber + count) % (1 << 16);
            currentIndex = (currentIndex + count) % mMaxEventsCount;
            eventsToRead -= count;
            // Each row consumes its registers from the shared Offset in order.
            Offset offset = new Offset();
            List<ModbusEventRow> events = new ArrayList<>();
            while(count-- > 0)
                events.add(new ModbusEventRow(reg, offset));
            // Notify each time
            for(IModbusEvents listener : mListeners)
                listener.onNewEventsFound(events);
        }
    }
}
