/*
 * Drives one session with a Modbus device over a serial port: the controller is configured, its
 * device is opened, the identification, input registers 0 to 3 and the table field at address 12
 * are printed, and that field is then written. The log listener is registered between the two
 * refreshLogs calls, so only records from the call after writeField can reach it.
 */
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusLogs;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the device on the serial port given, prints what it finds, writes one setting and prints
 * the logs that this produced.
 */
public class ModbusExample {
	public static void main(String[] args) throws Exception {
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
		// args[0] is the serial port; running with no arguments throws
		// ArrayIndexOutOfBoundsException here.
		ctrl.setConfiguration(1, args[0], Baudrate.BAUDRATE_38400, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_NONE);
		IxnorelTypes.Device device = ctrl.getDevice();
		System.out.println("Device: " + device);
		ctrl.open(device);
		System.out.println("Identification: " + ctrl.readIdentification(0) + " " + ctrl.readIdentification(4));
		System.out.println("Input registers 0-3: " + Arrays.toString(ctrl.readInputRegisters(0, 4)));
		// getFieldFromAddress gives null when the device's table has no field at 12.
		ModbusField limit = ctrl.readField(device.getTableLoader().getFieldFromAddress(12));
		System.out.println(limit);

		DefaultLogFormatter formatter = new DefaultLogFormatter(device.getTableLoader());
		ctrl.refreshLogs();
		ctrl.addLogsListener(new ModbusLogs.IModbusLogs() {
			public void onNewLogsFound(List<ModbusLogRecord> logs) {
				for (ModbusLogRecord log : logs) {
					System.out.println("Log " + log.getDateAndTime() + ": " + formatter.getName(log) + " = " + formatter.getFormattedValue1(log));
				}
			}

			public void onLogsLost(int missingCount) {
				System.out.println(missingCount + " logs lost");
			}
		});
		ctrl.writeField(limit, 42);
		ctrl.refreshLogs();
		ctrl.close();
		// Ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
