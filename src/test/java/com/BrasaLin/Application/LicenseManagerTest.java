package com.BrasaLin.Application;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.VersionInfo;

import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence path as AppLauncher.checkLicense runs it (LicenseManager.checkoutLicense): it refuses on this machine. */
class LicenseManagerTest {

	private Timer closer;

	@BeforeEach
	void closeTheLicenceDialogWhenItOpens() throws Exception {
		Preferences.userRoot().clear();
		SwingUtilities.invokeAndWait(() -> {
			closer = new Timer(200, e -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing()) w.dispose();
				}
			});
			closer.start();
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> closer.stop());
		Preferences.userRoot().clear();
	}

	@Test
	void nothingConfiguredIsRefused() throws Exception {
		LicenseManager worker = LicenseManager.getInstance();
		worker.loadSettings();
		assertFalse(worker.checkoutLicense("Refraction", VersionInfo.getCurrent()));
		assertTrue(worker.getFailMessage().contains("No license server/file specified"), worker.getFailMessage());
	}

	@Test
	void aServerOnThisMachineRefusesTheCheckout() throws Exception {
		Preferences.userRoot().put("CanonHost", "127.0.0.1");
		LicenseManager worker = LicenseManager.getInstance();
		worker.loadSettings();
		assertFalse(worker.checkoutLicense("Refraction", VersionInfo.getCurrent()));
		assertTrue(worker.getFailMessage().startsWith("FlexlmException: "), worker.getFailMessage());
		assertNull(worker.getLicense());
	}
}
