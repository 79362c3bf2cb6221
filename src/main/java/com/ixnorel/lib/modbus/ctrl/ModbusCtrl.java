/*
 * Runs a Modbus RTU master over one serial port on behalf of UI code. Opening retries twice, can
 * check the device's identification string, and notifies IModbusCtrl listeners of the result. A
 * daemon timer can close the port when it leaves the system port list and reopen it when automatic
 * reconnection is on. Field reads are merged into blocks of adjacent registers of one type, and
 * flash writes are split into 100-byte requests. The port settings, slave id and flags are shared
 * by the public calls and the timer thread, and the synchronized methods keep open, close and
 * reconnect from overlapping.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Manage communication with Modbus slave device

public class ModbusCtrl implements ModbusRtuMaster.IModbusRtuMaster {
    /**
     * Port settings used by every open, including automatic reconnection; they change only through
     * open(...) with parameters or setConfiguration.
     */
    String mPortName = "";
    Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
    DataBits mDataBits = DataBits.DATABITS_8;
    StopBits mStopBits = StopBits.STOPBITS_1;
    Parity mParity = Parity.PARITY_EVEN;

    // Bridge interface
    public interface IModbusCtrl {
        void onPortOpen(boolean isSucceed);
        void onPortClose();
        void onRxPkt();
        void onTxPkt();
    }
    public interface IBootloader {
        void onStart(int totalLen);
        void onUpdate(int totalDone, int totalLen, int ms);
        void onFinished(boolean isSuccess, int ms);
    }
    CopyOnWriteArrayList<IModbusCtrl> mListeners = new CopyOnWriteArrayList<>();
    /**
     * The indexOf check keeps a listener from being registered twice, and the copy-on-write list
     * lets notifications iterate while other threads add or remove listeners.
     */
    public void addListener(IModbusCtrl listener) { if(mListeners.indexOf(listener) == -1) mListeners.add(listener); }
    public void removeListener(IModbusCtrl listener) { mListeners.remove(listener); }

    // Link with interface for serial port
    public void addPortListener(ISerialPort.Listener listener) { mSerialPort.addListener(listener); }
    public void removePortListener(ISerialPort.Listener listener) { mSerialPort.removeListener(listener); }

    // Link with interface for Modbus logs
    public void addLogsListener(ModbusLogs.IModbusLogs listener) { mModbus.addLogsListener(listener); }
    public void removeLogsListener(ModbusLogs.IModbusLogs listener) { mModbus.removeLogsListener(listener); }

    /**
     * Injected port that every request and open or close goes through; the constructor does not
     * check it for null.
     */
    protected ISerialPort mSerialPort;
    protected ModbusRtuMaster mModbus;
    /**
     * Slave address sent with every Modbus request; it stays 0 until set through setSlaveId or
     * setConfiguration.
     */
    protected int mSlaveId = 0;

    public ModbusCtrl(ISerialPort serialPort){
        mSerialPort = serialPort;
        // The same ModbusRtuMaster object is used for each call
        mModbus = new ModbusRtuMaster();
        // One master instance with its log buffer serves every request for the life of this
        // object.
        mModbus.setLogs(new ModbusLogs(57344));
        // Registering as the master's listener is what lets onRxPkt and onTxPkt below forward
        // packet events to IModbusCtrl listeners.
        mModbus.addListener(this);
        // This timer periodically checks if the port still exists and reconnects it if enabled.
        // Its thread is a daemon, so it does not keep the application from exiting.
        new Timer("Check port still exist", true).schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer always runs, once a second after a one second delay, but it does
                // nothing until setCheckPort(true) is called.
                if(mIsCheckPort) checkSerialPortExisting();
            }
        }, 1000, 1000);
    }


    // Check port option
    private boolean mIsCheckPort = false;
    public void setCheckPort(boolean isCheckPort) {
        mIsCheckPort = isCheckPort;
    }
    public boolean isCheckPort() { return mIsCheckPort; }

    // Serial port discovery
    public List<String> discover(){
        return mSerialPort.getPortNames();
    }

    // Check that the identification read from the device matches one of the expected names
    private boolean checkConnectedDevice(IxnorelTypes.Device device) {
        // With no device, no names or an empty name list, the identity check is skipped and the
        // port counts as accepted.
        if(device == null) return true;
        if(device.getNames() == null) return true;
        if(device.getNames().length <= 0) return true;
        String name;
        try {
            boolean isNameOk = false;
            name = readIdentification(4);  // Identification code
            for(String str : device.getNames())
            {
                // The whole list is scanned without stopping, and a case-insensitive match on any
                // entry is enough.
                if(str.compareToIgnoreCase(name) == 0) {
                    isNameOk = true;
                }
            }
            if(!isNameOk) {
                // The warning is queued on the Swing event thread, so false is returned at once
                // without waiting for the dialog to close.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            JOptionPane.showMessageDialog(null, "Wrong device found (" + name + ")", "", JOptionPane.WARNING_MESSAGE);
                        } catch (Exception e) { }
                    }
                });
                return false;
            }
        } catch (IOException | SerialPortException e) {
            e.printStackTrace();
            try {
                // When the identification read fails, this confirm dialog blocks the calling
                // thread; only a Yes answer accepts the port, and a dialog that cannot be shown
                // counts as a refusal.
                if(JOptionPane.showConfirmDialog(null, "No device found, continue?") != JOptionPane.YES_OPTION) return false;
            } catch (Exception e2) { return false; }
            return true;
        }
        return true;
    }

    /**
     * Closing first means an already open port sees onPortClose before the new onPortOpen, even
     * when the same port is reopened.
     */
    public synchronized void open(IxnorelTypes.Device device) {
        // Always close then open
        internalClose();

        // Refresh port list
        mSerialPort.getPortNames();

        internalOpen(device);
    }
    public synchronized void open(String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity
            ,IxnorelTypes.Device device) {
        mPortName = portName;
        mBaudrate = baudrate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
        // The settings are stored first so internalOpen uses them; the nested synchronized call
        // re-enters the same lock.
        open(device);
    }
    public synchronized void close() {
        internalClose();
    }

    /**
     * Only stores the settings; the port is not reopened until open is called or the reconnect
     * timer acts.
     */
    public synchronized void setConfiguration(int slaveId, String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits
            , Parity parity, boolean isAutomaticReconnect) {
        mSlaveId = slaveId;
        mPortName = portName;
        mBaudrate = baudrate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
        mIsAutomaticReconnect = isAutomaticReconnect;
    }
    /**
     * Same as the overload above but leaves the automatic reconnection flag as it was.
     */
    public synchronized void setConfiguration(int slaveId, String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits
            , Parity parity) {
        mSlaveId = slaveId;
        mPortName = portName;
        mBaudrate = baudrate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
    }
    public String getPortName(){
        return mPortName;
    }

    private void internalOpen(IxnorelTypes.Device device) {
        // Try to open twice
        for(int i = 0; i < 2; i++) {
            try {
                mSerialPort.open(mPortName);
                mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
                if (checkConnectedDevice(device)) {
                    // Port is open
                    for (ModbusCtrl.IModbusCtrl listener : mListeners)
                        listener.onPortOpen(true);
                    return;
                } else {
                    // A wrong device is turned into a SerialPortException so it goes through the
                    // same close and retry path as an open failure.
                    throw new SerialPortException(mPortName, "Check device", "Found wrong device type connected");
                }
            } catch (SerialPortException e) {
                e.printStackTrace();
                try {
                    mSerialPort.close();
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
                // Busy ports are detected by this text in the exception message; they are not
                // reset, since the port is in use elsewhere.
                if(e.getMessage().contains("Exception type - Port busy")) {
                    // The warning shows only on the second attempt and only when automatic
                    // reconnection is off, so the timer's reconnect attempts on a busy port never
                    // raise dialogs.
                    if (i > 0 && !mIsAutomaticReconnect) {
                        // Port busy message is not displayed on the first attempt
                        try {
                            JOptionPane.showMessageDialog(null, "Port busy (" + mPortName + ")", "", JOptionPane.WARNING_MESSAGE);
                        } catch (Exception e1) { }
                    }
                }
                else {
                    // Any other failure resets the port, after the second attempt as well, before
                    // the next open.
                    mSerialPort.resetPort(mPortName);
                }
            }
        }
        // Port is not open
        for(ModbusCtrl.IModbusCtrl listener : mListeners)
            listener.onPortOpen(false);
    }

    private void internalClose() {
        // onPortClose is sent only when a port that was open is closed without error.
        if(mSerialPort.isOpen()) {
            try {
                mSerialPort.close();
                for(ModbusCtrl.IModbusCtrl listener : mListeners)
                    listener.onPortClose();
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPortOpen(){
        if(mSerialPort != null) {
            return mSerialPort.isOpen();
        }
        return false;
    }

    public void setSlaveId(int slaveId) {
        mSlaveId = slaveId;
    }


    // Check if serial port exists - if port is closed and still exists -> try to open it again

    private void checkSerialPortExisting() {
        // Check if port exists
        try {
            List<String> ports = mSerialPort.getPortNames();
            boolean isPortFound = false;
            if(ports != null) {
                for (String str : ports) {
                    // Port names are compared without regard to case.
                    if (str.compareToIgnoreCase(mPortName) == 0) {
                        isPortFound = true;
                        if(mIsAutomaticReconnect) {
                            // Reopening happens only while the configured port is still listed and
                            // currently closed, so an open port is left alone on each tick.
                            if (!mSerialPort.isOpen()) {
                                System.out.println("Automatic reconnection");
                                // The null device skips the identity check, so reconnecting never
                                // shows dialogs.
                                open(null);
                            }
                        }
                    }
                }
                // Close port if lost
                if(!isPortFound) {
                    // Called every second while the port is missing; internalClose sends
                    // onPortClose only the first time, while the port is still open.
                    close();
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the timer alive, since an exception thrown out of a
            // TimerTask would end the Timer thread and stop all later checks.
            e.printStackTrace();
        }
    }



    // Automatic reconnection
    private boolean mIsAutomaticReconnect = false;
    public void setAutomaticReconnect(boolean isAutomaticReconnect) {
        mIsAutomaticReconnect = isAutomaticReconnect;
    }
    public boolean isAutomaticReconnect() {
        return mIsAutomaticReconnect;
    }


    // Specific user functions
    // Fields are grouped and read by the optimum way
    public ModbusField readField(ModbusField field) throws IOException, SerialPortException {
        // A single field goes through the same grouping path as a list, and the passed object is
        // updated in place and returned.
        List<ModbusField> list = new ArrayList<>();
        list.add(field);
        readFields(list);
        return field;
    }
    public void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
        readFields(fields,false);
    }
    /**
     * Fields are merged into one request only while they have the same Modbus type and each starts
     * right after the previous one. For example, holding-register fields at 10 (2 registers), 12
     * (1) and 20 (1) give one read of 3 registers at 10 and one read of 1 at 20. Without sort,
     * only fields that follow each other in the list are merged.
     */
    public void readFields(List<ModbusField> fields, boolean sort) throws IOException, SerialPortException {
        ModbusField.MODBUS_TYPE currentMbType = ModbusField.MODBUS_TYPE.UNDEFINED;
        List<ModbusField> currentFields = new ArrayList<>();
        int startAddress = 0, registerCount = 0;

        // Sort fields if necessary
        List<ModbusField> sortedFields = new ArrayList<>(fields);
        if(sort) {
            Collections.sort(sortedFields, new Comparator<ModbusField>() {
                @Override
                public int compare(ModbusField o1, ModbusField o2) {
                    if(o1.getAddress() > o2.getAddress()) return 1;
                    if(o1.getAddress() < o2.getAddress()) return -1;
                    return 0;
                }
            });
        }

        for(ModbusField field : sortedFields) {
            // Do not consider undefined fields
            if(field.getModbusType() == ModbusField.MODBUS_TYPE.UNDEFINED || field.getUserType() == ModbusField.USER_TYPE.UNDEFINED)
                continue;
            if(currentFields.isEmpty()) {
                // Add first field in any case
                currentFields.add(field);
                currentMbType = field.getModbusType();
                startAddress = field.getAddress();
                registerCount = field.getUserType().getRegisterCount();
            } else {
                // Regroup field with:
                // - same modbus type
                // - next address
                if(field.getModbusType() == currentMbType && field.getAddress() == startAddress + registerCount) {
                    currentFields.add(field);
                    registerCount += field.getUserType().getRegisterCount();
                }
                // If new field does not fit the requirements:
                // Then read fields previously grouped
                // And set new group
                else {
                    // internalReadFields clears currentFields, which is why the same list can take
                    // the new field right after the read.
                    internalReadFields(currentFields);
                    currentFields.add(field);
                    currentMbType = field.getModbusType();
                    startAddress = field.getAddress();
                    registerCount = field.getUserType().getRegisterCount();
                }
            }
        }
        // The last group is still pending when the loop ends, and an empty group is ignored by
        // internalReadFields.
        internalReadFields(currentFields);
    }
    private void internalReadFields(List<ModbusField> fields) throws IOException, SerialPortException {
        if(fields.isEmpty()) return;
        final boolean[] boolRegisters;
        final int[] intRegisters;
        Offset offset;
        // All fields in a group share the first field's type and address, so one request covers
        // the sum of their register counts.
        int addr = fields.get(0).getAddress(), regCount = 0;
        // Read
        for(ModbusField field : fields) {
            regCount += field.getUserType().getRegisterCount();
        }
        switch(fields.get(0).getModbusType()) {
            case DISC_IN:
                boolRegisters = readDiscreteInputs(addr, regCount);
                // A fresh Offset is passed to each field in turn, starting at the first register
                // of the block, so fields are decoded in list order.
                offset = new Offset();
                for(ModbusField field : fields) {
                    field.setUserValueFromRegister(boolRegisters, offset);
                }
                break;
            case COIL:
                boolRegisters = readCoils(addr, regCount);
                offset = new Offset();
                for(ModbusField field : fields) {
                    field.setUserValueFromRegister(boolRegisters, offset);
                }
                break;
            case IN_REG:
                intRegisters = readInputRegisters(addr, regCount);
                offset = new Offset();
                for(ModbusField field : fields) {
                    field.setUserValueFromRegister(intRegisters, offset);
                }
                break;
            case HOLD_REG:
                intRegisters = readHoldingRegisters(addr, regCount);
                offset = new Offset();
                for(ModbusField field : fields) {
                    field.setUserValueFromRegister(intRegisters, offset);
                }
                break;
            default:
                break;
        }
        // Clear collection
        fields.clear();
    }

    public void writeField(ModbusField field, double value) throws IOException, SerialPortException {
        // The double is boxed and goes through the same path as the Object overload.
        internalWriteField(field, value);
    }
    public void writeField(ModbusField field, Object value) throws IOException, SerialPortException {
        internalWriteField(field, value);
    }
    private void internalWriteField(ModbusField field, Object value) throws IOException, SerialPortException {
        switch(field.getModbusType()) {
            case DISC_IN:
                // Discrete inputs and input registers are read-only in Modbus, so writing them
                // fails here before anything is sent.
                throw new IOException("Error: trying to write modbus discrete input");
            case COIL:
                // The value is stored in the field first, and the registers to send are then taken
                // from that stored value.
                field.setUserValue(value);
                writeCoils(field.getAddress(), field.getUserType().getRegisterCount(), field.getBoolRegistersFromUserValue());
                break;
            case IN_REG:
                throw new IOException("Error: trying to write modbus input register");
            case HOLD_REG:
                field.setUserValue(value);
                writeHoldingRegisters(field.getAddress(), field.getUserType().getRegisterCount(), field.getIntRegistersFromUserValue());
                break;
            case UNDEFINED:
                throw new IOException("Error: trying to write modbus undefined register");
            default:
                break;
        }
    }


    // General functions - can all be used by this class for any Modbus application
    public boolean[] readDiscreteInputs(int startAddress, int count) throws IOException, SerialPortException {
        // Read wrapper
        return mModbus.readDiscreteInputs(mSerialPort, mSlaveId, startAddress, count);
    }
    /**
     * Like the other wrappers here, this sends the request through the shared master with the
     * current port and slave id.
     */
    public boolean[] readCoils(int startAddress, int count) throws IOException, SerialPortException {
        // Read wrapper
        return mModbus.readCoils(mSerialPort, mSlaveId, startAddress, count);
    }
    public void writeCoils(int startAddress, int count, boolean[] values) throws IOException, SerialPortException {
        // Write wrapper
        mModbus.writeCoils(mSerialPort, mSlaveId, startAddress, count, values);
    }
    public int[] readInputRegisters(int startAddress, int count) throws IOException, SerialPortException {
        return mModbus.readInputRegisters(mSerialPort, mSlaveId, startAddress, count);
    }
    public int[] readHoldingRegisters(int startAddress, int count) throws IOException, SerialPortException {
        return mModbus.readHoldingRegisters(mSerialPort, mSlaveId, startAddress, count);
    }
    public void writeHoldingRegisters(int startAddress, int count, int[] values) throws IOException, SerialPortException {
        mModbus.writeHoldingRegisters(mSerialPort, mSlaveId, startAddress, count, values);
    }
    public int getDiagnosticCounter(int subFunction) throws IOException, SerialPortException {
        return mModbus.getDiagnosticCounter(mSerialPort, mSlaveId, subFunction);
    }
    public String readIdentification(int id) throws IOException, SerialPortException {
        return mModbus.readIdentification(mSerialPort, mSlaveId, id);
    }

    // Read modbus identifier of the device connected
    // The port is opened temporarily if it is not already open
    public synchronized IxnorelTypes.Device getDevice() throws IOException, SerialPortException {
        // Open if necessary
        boolean wasOpen = true;
        if(!mSerialPort.isOpen()) {
            wasOpen = false;
            mSerialPort.open(mPortName);
            try {
                mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
            } catch (SerialPortException e) {
                // A port that was opened here but failed its settings is closed again before the
                // error is passed on.
                mSerialPort.close();
                throw e;
            }
        }

        // Read device identifier
        String name = "";
        try {
            // A failed read is swallowed and name keeps its initial value; the lookup below still
            // runs.
            name = readIdentification(4);  // Identification code
        } catch (IOException | SerialPortException e) { }

        // Get 'Device' object specific to each connected device
        IxnorelTypes.Device device = IxnorelTypes.Device.lookupName(name);

        // Close if opening comes from this function
        if(!wasOpen)
            mSerialPort.close();
        return device;
    }


    // Logs functions
    public void refreshLogs() throws IOException, SerialPortException {
        mModbus.refreshLogs(mSerialPort, mSlaveId);
    }
    public void resetLogs() {
        mModbus.resetLogs();
    }


    // Bootloader functions
    // The port is opened without checking the connected device; false if it could not be opened
    public synchronized boolean bootloaderOpen() {
        // Unlike open, this skips the retries and the identity check and sends no onPortOpen
        // callback, but an open port is still closed and reported first.
        internalClose();
        try {
            mSerialPort.open(mPortName);
            mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
        } catch (SerialPortException e) {
            e.printStackTrace();
            try {
                mSerialPort.close();
            } catch (SerialPortException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        return true;
    }
    public void bootloaderReset() throws IOException, SerialPortException {
        mModbus.bootloaderReset(mSerialPort, mSlaveId);
    }
    public ModbusBootloaderInfo bootloaderReadInfo() throws IOException, SerialPortException {
        return mModbus.bootloaderReadInfo(mSerialPort, mSlaveId);
    }
    public void bootloaderEraseFlash() throws IOException, SerialPortException {
        mModbus.bootloaderEraseFlash(mSerialPort, mSlaveId);
    }

    Semaphore mSemaphoreBootloader = new Semaphore(1, true);

    /**
     * Write flash memory by blocks of 100 bytes
     */
    public void bootloaderWriteFlash(byte[] array, int arrayOffset, int len, long addr, IBootloader listener) {
        long msStart = System.currentTimeMillis();
        if(listener != null) listener.onStart(len);
        try {
            int stepSize = 100;
            int done = 0, total = len;
            int writable;
            while(len > 0) {
                writable = len;
                if(writable > stepSize) writable = stepSize;
                mModbus.bootloaderWriteFlash(mSerialPort, mSlaveId, array, arrayOffset, writable, addr);
                // len is printed before it is reduced, so the value includes the block just
                // written.
                System.out.println(String.format("Written %d bytes @ addr 0x%08X, left %d bytes", writable, addr, len));
                len -= writable;
                arrayOffset += writable;
                addr += writable;   // Increase address
                done += writable;
                if(listener != null) listener.onUpdate(done, total, (int) (System.currentTimeMillis() - msStart));
            }
            if(listener != null) listener.onFinished(true, (int) (System.currentTimeMillis() - msStart));
        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null) listener.onFinished(false, (int) (System.currentTimeMillis() - msStart));
        }
    }

    public void bootloaderValidate(int validationKey) throws IOException, SerialPortException {
        mModbus.bootloaderValidate(mSerialPort, mSlaveId, validationKey);
    }

    public void bootloaderStartUserCode() throws IOException, SerialPortException {
        mModbus.bootloaderStartUserCode(mSerialPort, mSlaveId);
    }

    @Override
    public void onRxPkt() {
        for(ModbusCtrl.IModbusCtrl listener : mListeners)
            listener.onRxPkt();
    }
    @Override
    public void onTxPkt() {
        for(ModbusCtrl.IModbusCtrl listener : mListeners)
            listener.onTxPkt();
    }
}
