package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manage Modbus event log on linkcoder 
 * communication. To parse all the logs registers you 
 * have to call a lot of time a read request in order to be sure to get all the Events.<br/> 
 * When you ask for the first time it requests the whole table and then you have only
 * to call {@link ModbusLogs#refreshLogs(ISerialPort, int, ModbusRtuMaster)} to get the new logs. If an event listener is added, every time event records update happen, it is fired. 
 */
public class ModbusLogs {
	
	/** Callback called when new logs are found*/
	public interface IModbusLogs
	{
		/** Called when new logs found.*/
		public void onNewLogsFound(List<ModbusLogRecord> newLogs);
		/** Event when some logs are missing since last refresh. 
		 * It occurred when there was too much logs since last read
		 * and we miss some events. 
		 *  Advise : try to request logs more often to avoid this.
		 *  @param missingCount Number of missing logs since last read.*/
		public void onLogsLost(int missingCount);
	}
	
	List<ModbusLogRecord> mLogs = new ArrayList<>();
	
	// List of listeners to fire when new logs found {@link IModbusLogs}
	CopyOnWriteArrayList<IModbusLogs> mListeners = new CopyOnWriteArrayList<>();
	
	/** Add a listener callback to know when new events is detected 
	 * {@link IModbusLogs}
	 * @param listener listener to callback.*/
	public void addListener(IModbusLogs listener)
	{
		// 	Protection against adding two times the same listener
		if(mListeners.indexOf(listener) == -1) 
		{
			mListeners.add(listener);
		}
	}
		
	/** Remove the listener from the callback list.
	 * {@link IModbusLogs}
	 * @param listener Listener to remove*/
	public void removeListener(IModbusLogs listener)
	{
		mListeners.remove(listener);
	}
	
	// Every logs results are 10 logs
	private static final int MAX_LOGS_COUNT_IN_ONE_TRANSFER = 10;
	
	/**
	 * Register start address of the event log table.
	 */
	private final int mTableStartAddr; 
	
	/**
	 * -1 means nothing has been read yet. Otherwise this is the 16-bit idx of the newest record
	 * already reported.
	 */
	private int mLastReadLogNumber;
	/**
	 * Constructor of this class
	 * @param tableStartAddr Register start address of the start of the event record table.
	 */
	public ModbusLogs(int tableStartAddr) {
		mTableStartAddr = tableStartAddr;
		// Starting at -1 makes the first refreshLogs() read the whole table.
		mLastReadLogNumber = -1;
	}
	
	/**
	 * Forget the last read log so that the next refresh reads the whole table
	 */
	public void reset()
	{
		mLastReadLogNumber = -1;		// Lazy initialization at first request
	}
	
	/**
	 * Refresh the events logs from the controller. You have to call this code in a loop to refresh logs.
	 * @param serial Serial port in use
	 * @param slaveId Slave ID of modbus linkcoder
	 * @param master Modbus Master in use
	 * @throws IOException
	 * @throws SerialPortException 
	 */
	public void refreshLogs(ISerialPort serial, int slaveId, ModbusRtuMaster master) throws IOException, SerialPortException
	{
		// First request since creation or last reset
		if(mLastReadLogNumber == -1)
		{
			// First register parsed
			int idxParser = -1;
			// Records are collected newest first, following the descending idx order of the table.
			List<ModbusLogRecord> logs = new ArrayList<>();
			// Register offset from the table start
			int tableOffset = 0;
			boolean isFinished = false;
			while(! isFinished)
			{
				// Request the amount of logs possible. 100 registers from the current table offset
				int[] reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + tableOffset, 100);
				tableOffset += 100;
				Offset offset = new Offset();
				for(int i = 0 ; i < MAX_LOGS_COUNT_IN_ONE_TRANSFER ; i ++)
				{
					ModbusLogRecord record = new ModbusLogRecord(reg, offset);
					// Irrelevant entries. log is not to be avaialable
					if(record.getIdentifier() == 0)
					{
						isFinished = true;
						break; // Last log okay. Exit now.
					}
					// Obtain another log. Log have to be numbered in descending order (idx field)
					else {
						// The first valid record is accepted whatever its idx, and it fixes where
						// the descending sequence starts.
						if(idxParser == -1)
						{
							logs.add(record);
							idxParser = record.getIdx();
						}
						else {
							// Keep track of the number 0x10000 register because only a 16 bits value can be stored in {@link ModbusLogRecord idx} field.
							int idx = idxParser - 1;
							// idx wraps at 16 bits, so the entry expected after idx 0 is 0xFFFF.
							if(idx < 0)
							{
								idx = 0xFFFF;
							}
							// A record that breaks the sequence is skipped, and the expected idx
							// stays the same for the next record.
							if(idx == record.getIdx())
							{
								logs.add(record);
								idxParser = idx; 
							}
						}
					}
					// Set once, from the first valid record, which is the newest. If the table is
					// empty it stays -1, and the next call reads the full table again.
					if(mLastReadLogNumber == -1)
					{
						mLastReadLogNumber = record.getIdx();
					}
				}
			}

			// Some new logs?
			if(logs.size() > 0)
			{
				// Fire to all listeners
				for(IModbusLogs listenerFire : mListeners)
				{
					// Iterating a CopyOnWriteArrayList walks a snapshot, so a callback may add or
					// remove listeners while this loop runs.
					listenerFire.onNewLogsFound(logs);
				}
			}
		}
		// This is not the first call. We have to read only the events newer than the last read one
		else {
			// read the first record. It must be the most recent recently added.
			int[] reg = master.readInputRegisters(serial, slaveId, mTableStartAddr, ModbusLogRecord.REG_COUNT);
			ModbusLogRecord record = new ModbusLogRecord(reg, new Offset());
			// Again here to check the logs. If the register are all 0, we end parsing
			if(record.getIdentifier() == 0)
			{
				// An empty table changes nothing, and mLastReadLogNumber is kept.
				return;
			}
			// This is the newest register. Nothing to do, return.
			else if (record.getIdx() == mLastReadLogNumber) {
				return;
			}
			// There is something new that we haven't read yet
			else {
				// The count is taken modulo 0x10000. Example: last 0xFFFE, newest 0x0001 gives 1 -
				// 65534 = -65533, plus 65536 = 3 unread.
				int unread = record.getIdx() - mLastReadLogNumber;
				// Keep track of the number 0x10000 register because only a 16 bits value can be stored in {@link ModbusLogRecord idx} field.
				if(unread < 0)
				{
					unread += 0x10000;
				}
				int newestIdx = record.getIdx();
				List<ModbusLogRecord> logs = new ArrayList<>();
				logs.add(record);
				// New limits : we have first address to follow. Look until we came back to the first record we have already in our memory. If not there is some logs that aren't numbered sequentialy. It's may be a lack of efficiency here, but if enough registers in the table, there is no problem. If not, we may have lost some events
				int tableOffset = ModbusLogRecord.REG_COUNT;
				int idxParser = record.getIdx();
				boolean isFinished = false;
				while(! isFinished)
				{
					// Request the amount of logs possible. 100 registers from the current table offset
					reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + tableOffset, 100);					
					tableOffset += 100;
					Offset offset = new Offset();
					for(int i = 0 ; i < MAX_LOGS_COUNT_IN_ONE_TRANSFER ; i ++)
					{
						record = new ModbusLogRecord(reg, offset);
						// Irrelevant entries. log is not to be avaialable
						if(record.getIdentifier() == 0)
						{
							isFinished = true;
							break; // Last log okay. Exit now.
						}
						else if(record.getIdx() == mLastReadLogNumber) {
							isFinished = true;
							break;
						}
						// Obtain another log. Log have to be numbered in descending order (idx field)
						int idx = idxParser - 1;
						if(idx < 0)
						{
							idx = 0xFFFF;
						}
						if(idx == record.getIdx())
						{
							logs.add(record);
							idxParser = idx; 
							// logs already contains the newest record, so reaching unread means
							// every new entry was found.
							if(logs.size() >= unread) // We didn't see all the logs that have been lost, but we're quite sure the first one is the record we've add ({@see mLastReadLogNumber}).
							{
								isFinished = true;
								break;
							}
						}
					}
				}
				// Not all the unread logs were found?
				if(logs.size() != unread)
				{
					// Signal to listeners there is some lack
					for(IModbusLogs listenerFire : mListeners)
					{
						listenerFire.onLogsLost(unread - logs.size());
					}
				}
				// Some new logs?
				if(logs.size() > 0)
				{
					// Update the newest known log
					mLastReadLogNumber = newestIdx;
					// Fire to all listeners
					for(IModbusLogs listenerFire : mListeners)
					{
						listenerFire.onNewLogsFound(logs);
					}
				}
			}
		}		
	}
}
