/*
 * Builds a closable tabbed panel titled "System" that gathers diagnostic views: application
 * exceptions, Java system properties, environment variables, the change log and a cartoon widget.
 * The WidgetDescriptor methods return fixed strings. The constructor adds the tabs in order. If
 * any step throws, it only prints the stack trace, and the tabs added before the failure stay in
 * place.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.PecosCore.Services.ChangeLog;
import com.BrasaLin.Windows.Refraction.DelayTime.CartoonWidget;
import com.BrasaLin.Windows.Shared.EnvironmentVariablesWidget;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;
import com.BrasaLin.Windows.Shared.JavaSystemPropertiesWidget;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class SystemWidget extends JTabbedPane implements WidgetDescriptor {
    @Override
    public String getClassName() {
        // The fully qualified name is a literal, so it has to be edited by hand if the class is
        // renamed or moved.
        return "com.BrasaLin.Windows.ApplicationFrames.SystemWidget";
    }

    @Override
    public String getTitle() {
        return "System";
    }

    @Override
    public String getMenuTitle() {
        return "System";
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    public SystemWidget() {
        try {
            this.addTab("Application exceptions", new ExceptionMonitorPanel());
            this.addTab("Java system properties", new JavaSystemPropertiesWidget());
            this.addTab("Environment variables", new EnvironmentVariablesWidget());

            // The list is bound to the model returned by the ChangeLog singleton, so the tab shows
            // whatever that model holds as it changes.
            DefaultListModel model = ChangeLog.getInstance().getModel();
            JList list = new JList();
            list.setModel(model);
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setView(list);
            this.addTab("Change log",scrollPane);
            this.addTab("Refractor cartoon", new CartoonWidget());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
