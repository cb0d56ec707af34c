/*
 * Points the shared error logger at a temporary log file, builds the exception panel, and logs one
 * exception. The panel's table and status label, the logger's detail table and the log file must
 * all show it.
 */
package com.BrasaLin.Windows.Shared;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.ErrorLogger;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** What the program logs reaches the log file and the System window's exception panel, with its stack trace. */
class ExceptionMonitorPanelTest {

	@Test
	void loggedExceptionIsListedWithItsTraceAndWrittenToTheLogFile() throws Exception {
		Path log = Files.createTempFile("errors", ".log");
		ErrorLogger.getInstance().setLogFile(log.toString());
		ExceptionMonitorPanel panel = new ExceptionMonitorPanel();
		panel.statusLabel.setText("");
		// The logger is a singleton that may already hold exceptions, so rows are counted from
		// this starting point.
		int before = panel.exceptionTable.getTable().getRowCount();

		ErrorLogger.logException(new IllegalStateException("grid not ready"));

		assertEquals(before + 1, panel.exceptionTable.getTable().getRowCount());
		assertEquals("Current exception list not saved", panel.statusLabel.getText());
		assertTrue(panel.exceptionTable.getTable().getValueAt(before, 0).toString().contains("grid not ready"));
		// The new exception's first stack frame is this test class, where it was created.
		assertEquals(getClass().getName(), ErrorLogger.getInstance().getExceptionDetails(before).getValueAt(0, 0));
		assertTrue(Files.readString(log).contains("IllegalStateException: grid not ready"));
		// No details exist past the last logged exception.
		assertNull(ErrorLogger.getInstance().getExceptionDetails(before + 1));
	}
}
