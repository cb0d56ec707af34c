package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The QC menu of the project frame, clicked on a 2D line made by the SEG-Y import. */
class QcMenuTest {

	@Test
	void eachWindowItemOpensItsWidgetOnTheLine(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		List<Object> opened = new ArrayList<Object>();
		AppContext.getInstance().setWindowHost((WindowHost) Proxy.newProxyInstance(WindowHost.class.getClassLoader(),
				new Class<?>[] { WindowHost.class }, (proxy, method, args) -> {
					if (method.getName().equals("openWidget"))
						opened.add(Class.forName((String) args[0]).getDeclaredConstructor().newInstance());
					return null;
				}));
		QcMenu menu = new QcMenu(new JMenuBar());
		JMenuItem[] items = { menu.stackVelocityItem, menu.profileStacksItem, menu.snapshotItem, menu.syntheticItem,
				menu.ulwsItem };
		try {
			for (JMenuItem item : items) {
				int before = ErrorLogger.getInstance().getRowCount(), count = opened.size();
				item.doClick();
				assertEquals(count + 1, opened.size(), item.getText());
				assertEquals(before, ErrorLogger.getInstance().getRowCount(), item.getText());
			}
		} finally {
			for (Object window : opened)
				if (window instanceof Broadcaster.BroadcastListener)
					Broadcaster.removeListener((Broadcaster.BroadcastListener) window);
		}
	}
}
