/*
 * Adds a "HybridGLI" menu to a given menu bar and routes item clicks through actionPerformed,
 * which matches the event source against the stored item fields. The viewer item opens a widget
 * through the application's window host. createModel asks for a name, rejects empty or existing
 * names, and runs a model-creation action on the refraction project. showAbout shows an
 * information dialog. Every method logs exceptions through ErrorLogger instead of throwing them.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.Refraction.HybridGliDt.Action_HybridGliDt_CreateModel;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Menu items for the HybridGli interface
 */
public class HybridGliMenu implements ActionListener {
    // Swing components
    protected JMenu menu = new JMenu("HybridGLI");
    /**
     * Kept as fields so that actionPerformed can match e.getSource() against them by reference to
     * choose the action.
     */
    protected JMenuItem aboutItem, createItem, viewerItem;

    public HybridGliMenu(JMenuBar menuBar) {
        try {
            // If attaching the menu or creating the item throws, the exception is logged and the
            // caller's menu bar construction continues.
            menuBar.add(menu);
            viewerItem = createMenuItem(menu, "Hybrid model viewer");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Create a menu item from parameters and add listener
     */
    protected JMenuItem createMenuItem(JMenu menu, String text) {
        try {
            JMenuItem retVal = new JMenuItem(text);
            menu.add(retVal);
            // Registering this instance sends every item's clicks to the shared actionPerformed
            // below.
            retVal.addActionListener(this);

            return retVal;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Reached only when creating or adding the item threw; the caller then holds null for that
        // item.
        return null;
    }


    /**
     * Implements ActionListener: respond to user actions
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            WindowHost host = AppContext.getInstance().getWindowHost();

            if (e.getSource() == viewerItem) {
                // The host receives the widget's fully qualified class name.
                host.openWidget(HybridGliWidget.class.getName(), "Hybrid", "Hybrid", true);
                return;
            }

            if (e.getSource() == createItem) {
                createModel();
                return;
            }

            // Clicks from any other source end here without effect.
            if (e.getSource() != aboutItem) return;

            showAbout();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Request model name and create model in project
     */
    protected void createModel() {
        try {
            String input = JOptionPane.showInputDialog(null, "Name of the hybrid model", "Hybrid model ", JOptionPane.PLAIN_MESSAGE);

            // showInputDialog returns null when the dialog is cancelled and an empty string when
            // OK is pressed with no text; both cases abort.
            if (input == null) return;
            if (input.length() < 1) return;

            // Name must be OK
            String hybridName = NumberFormatter.sanitize(input);
            // sanitize can reduce a non-empty entry to nothing, so the length is checked again
            // after it.
            if (hybridName.length() < 1) return;

            // Check that it does not exist
            RefractionProject project = RefractionProject.getInstance();
            // The model is stored as an entry named after the sanitized name under the project's
            // model root, so an existing entry stops creation.
            if (FileUtils.exists(project.getModelRootPath() + "/" + hybridName)) {
                JOptionPane.showMessageDialog(null, "Hybrid model already exists", "Hybrid model already exists", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel();

            // Both boolean options are switched off, and the name is the only other parameter
            // before the project runs the action.
            action.parameters.setBoolean("UseDelayTimeAnis", false);
            action.parameters.setBoolean("ComputeAnis", false);

            action.parameters.setString("Name", hybridName);

            project.runAction(action);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Show About screen
     */
    protected void showAbout() {
        try {
            // The html wrapper lets the dialog render the br line break.
            String body = "<html>" +
                    "Hybrid GLI requires a valid delay time solution.<br>";

            String messageText = body + "</html>";

            JOptionPane messagePane = new JOptionPane();
            messagePane.setMessage(messageText);
            messagePane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            messagePane.createDialog(null, "About Hybrid GLI").setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
