/*
 * Handles two end-of-line steps for a device: flashing firmware through StLinkCli behind a
 * progress dialog, and closing a test run by writing a serial number over Modbus and saving a
 * tab-separated report. saveReport follows a fixed order: confirm any failed test, ask for the
 * serial, write the clear registers, write the serial, advance the progressive number, then build
 * and write the report. A refusal or failure at any step returns false and skips every step after
 * it.
 */
package com.ixnorel.lib.common.test;

import com.ixnorel.lib.common.DlgSerial;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.stm32.stlink.StLinkCli;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusIdentification;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class TestCommonAction {

	public TestCommonAction() {
	}

	/**
	 * Shows a 500x50 indeterminate progress dialog that ignores the close button. The dialog is
	 * hidden only in the listener's finish callback, so it stays up until programming reports a
	 * result.
	 */
	public static void programmDevice(Window owner, File fileFwBoot, File fileFwMain, long validationKeyAddr,
	        long validationKey) {
		final JDialog dlg = new JDialog(owner, "Programming");
		JProgressBar progress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progress.setIndeterminate(true);
		dlg.setContentPane(progress);
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.setMinimumSize(new Dimension(500, 50));
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
		StLinkCli.programm(fileFwBoot, fileFwMain, validationKeyAddr, validationKey, new StLinkCli.Listener() {

			@Override
			public void onStdout(String text) {
				System.out.println(text);
			}

			@Override
            public void onStderr(String text) {
				System.out.println(text);
			}

			@Override
            public void onProcessStarted(String command) {
				System.out.println(command);
			}

			@Override
            public void onProcessFinished(int result) {
				// Waits 2.5 s before hiding the dialog, then treats exit code 0 as success and any
				// other code as failure, quoting the code.
				QuietWrapper.sleep(2500);
				dlg.setVisible(false);
				System.out.println("Result: " + result);
				if (result == 0) {
					JOptionPane.showMessageDialog(owner, "Programming finished", "", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(owner, "Programming failed with error code " + result, "",
					        JOptionPane.ERROR_MESSAGE);
				}
			}

		});
	}

	/**
	 * Builds deviceName-YYYY-MM-DD-HHhMMmSSs-serial.xls from the local time, zero-padding every
	 * field; Calendar months start at zero, hence the +1.
	 */
	private static String getFileName(String serial, String deviceName) {
		Calendar calendar = new GregorianCalendar();
		String fileName = deviceName;
		fileName += "-" + String.format("%04d", calendar.get(Calendar.YEAR));
		fileName += "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		fileName += "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		fileName += "-" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + "h";
		fileName += String.format("%02d", calendar.get(Calendar.MINUTE)) + "m";
		fileName += String.format("%02d", calendar.get(Calendar.SECOND)) + "s";
		fileName += "-" + serial + ".xls";
		return fileName;
	}

	public static boolean saveReport(Window owner, List<Test> tests, DlgSerial dlgSerial, ModbusCtrl mbCtrl, String swVersion,
	        ModbusIdentification bootIdentification, ModbusIdentification mainIdentification,
	        String reportPath,
	        String deviceName) {
		// Defaults resetFlashData to true, so register 51 is also written.
		return saveReport(owner, tests, dlgSerial, mbCtrl, swVersion, bootIdentification, mainIdentification, reportPath,
		        deviceName,
		        true);
	}

	public static boolean saveReport(Window owner, List<Test> tests, DlgSerial dlgSerial, ModbusCtrl mbCtrl, String swVersion,
	        ModbusIdentification bootIdentification, ModbusIdentification mainIdentification,
	        String reportPath,
	        String deviceName, boolean resetFlashData) {
		// Ask for confirmation if any test did not pass
		for (Test test : tests) {
			// Only the first non-PASS test asks for confirmation, and confirming breaks out of the
			// loop so later failures are not asked about. Choosing No or Cancel, or closing the
			// dialog, returns false before anything reaches the device.
			if (test.getResult() != Test.Result.PASS) {
				if (JOptionPane.showConfirmDialog(owner,
				        "Not all test are PASS. Are you sure you want to write serial and report?") == JOptionPane.OK_OPTION) {
					break;
				}
				return false;
			}
		}

		String serial = dlgSerial.showDialog();
		if (serial == null) {
			return false;
		}
		// Empty and single-character serials are rejected as well, still before any device write.
		if (serial.length() <= 1) {
			return false;
		}

		// Clear log, data and settings
		try {
			// Writes fixed values to registers 48 and 49, and to 51 only when resetFlashData is
			// set, pausing 200 ms after each write; an exception aborts before the serial is
			// written.
			mbCtrl.writeHoldingRegisters(48, 1, new int[] { 0x43BC });
			QuietWrapper.sleep(200);
			mbCtrl.writeHoldingRegisters(49, 1, new int[] { 0x7823 });
			QuietWrapper.sleep(200);
			if (resetFlashData) {
				mbCtrl.writeHoldingRegisters(51, 1, new int[] { 0xD19C });
				QuietWrapper.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(owner, "Communication error on clear log, data and settings.\r\n" + e
			        .getMessage(), "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Write serial
		int[] values = new int[16];
		if (serial != null) {
			// Packs two characters per register, low byte first, keeping each char's low byte. For
			// example, "AB" gives 0x41 + (0x42 << 8) = 0x4241. The 16 registers hold 32
			// characters, and unused ones stay zero.
			for (int i = 0; i < serial.length(); i++) {
				char c = serial.charAt(i);
				if ((i % 2) == 0) {
					values[i / 2] += c & 0xFF;
				} else {
					values[i / 2] += (c & 0xFF) << 8;
				}
			}

			try {
				// Register 50 gets a fixed value before the write to registers 32 to 47 and is set
				// back to zero after it.
				mbCtrl.writeHoldingRegisters(50, 1, new int[] { 0x5BE1 });
				mbCtrl.writeHoldingRegisters(32, 16, values);
				mbCtrl.writeHoldingRegisters(50, 1, new int[1]);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(owner, "Commincation error on write serial.\r\n" + e.getMessage(), "",
				        JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Advances once the serial is on the device, so it advances even if saving the report
		// later fails.
		dlgSerial.incrementProgressiveNumber();

		String strReport = "SW version:\t" + swVersion + "\r\n";
		strReport += "FW Bootloader version:\t" + bootIdentification.getVersionAndBuildTimeString() + "\r\n";
		strReport += "FW Main version:\t" + mainIdentification.getVersionAndBuildTimeString() + "\r\n";
		strReport += "Device:\t" + deviceName + "\r\n";
		strReport += "Serial:\t" + serial + "\r\n";
		strReport += "Date:\t" + new SimpleDateFormat("yyyy-MM-dd '@' HH:mm:ss").format(new Date()) + "\r\n";
		strReport += "\r\nTest\tTime\tResult\tMessage";
		strReport += "\tValues";
		strReport += "\r\n";
		for (Test test : tests) {
			strReport += test.getName();
			strReport += "\t";
			strReport += test.getTestDateString();
			strReport += "\t";
			strReport += test.getResult();
			strReport += "\t";
			strReport += test.getResultMessage().replace(',', ';');
			int counter = 0;
			for (TestValue value : test.getValues()) {
				// Puts three values on each line. Before the 4th, 7th and later values, it starts
				// a new line and adds four tabs so the value lines up under the Values column
				// again.
				if (counter > 0 && (counter % 3) == 0) {
					strReport += "\r\n\t\t\t\t";
				} else {
					strReport += "\t";
				}
				counter++;
				strReport += value.getName() + ":\t" + value.getValueString() + value.getUnit();
			}
			strReport += "\r\n";
		}

		File file = new File(reportPath + "/" + getFileName(serial, deviceName));
		// Creates the report directory if it is missing.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(strReport);
			JOptionPane.showMessageDialog(owner, "Report saved in " + file.getAbsolutePath(), "Report",
			        JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(owner, "Could not save report.\r\n" + e.getMessage(), "Error",
			        JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

}
