/*
 * Lets the user type a new project name and checks it live. Every edit to the text field runs
 * validateName, stores the result in valid and notifies the listeners held by changeSupport, so a
 * parent dialog can read isNameValid after each notification. validateName checks the name's form
 * first, then builds the target path under the default application path and shows it in pathLabel.
 * It rejects the name if the parent folder is missing or the target already exists. The status
 * label turns red with a reason on failure and blue on success.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A name selector for new projects.
 *
 * The logic for validating project names is here
 */
public class ProjectNameSelectionWidget extends GridLayoutWidget implements DocumentListener {


    /**
     * Listeners registered here are called with this widget as the source and null parameters
     * after each revalidation.
     */
    protected ActionBroadcaster changeSupport = new ActionBroadcaster();

    public enum ProjectType {Statics,AVO,Volume,Velocity,Geometry,Residual};

    protected JTextField nameField = new JTextField("");
    protected JLabel statusLabel = new JLabel("",SwingConstants.LEFT);
    protected JLabel pathLabel = new JLabel("",SwingConstants.LEFT);

    /**
     * Result of the last validateName call; read through isNameValid.
     */
    protected boolean valid;

    public ProjectType projectType;

    /**
     * Create a new widget for choosing a new project name
     * 
     */
    public ProjectNameSelectionWidget(int totalColumns,ProjectType type) {
        super(totalColumns,"Project name");
        try {
            this.projectType = type;

            nameField.getDocument().addDocumentListener(this);

            int row =0;
            addCell(new JLabel("Project names may contain letters, numbers, '-' and '_'"),row,1,0,10);
            row++;
            addCell(new JLabel("Name:"),row,0,0,0);
            addCell(nameField,row,1,0,10);
            row++;
            addCell(new JLabel("Status:"),row,0);
            addCell(statusLabel,row,1,1,10);
            row++;
            addCell(new JLabel("Project path: "),row,0,0,0);

            addCell(pathLabel,row,1,1,10);
            LayoutHelper.adjustFont(pathLabel, -2);
            row++;

            // With the initial empty text this sets valid to false and shows the three-character
            // message.
            valid = validateName();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * setText replaces the document content, and the document events it fires already revalidate
     * and notify listeners; the explicit call then repeats the check.
     */
    public void setNameAndValidate(String name) {
        try {
            nameField.setText(name);
            valid = validateName();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public ActionBroadcaster getChangeSupport() {
        return changeSupport;
    }

    public String getProjectName() {
        return nameField.getText();
    }

    /**
     * Unlike setNameAndValidate, this makes no explicit validation call; only the document events
     * raised by setText update valid.
     */
    public void setProjectName(String name) {
        try {
            nameField.setText(name);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public boolean validateName() {
        try {


            String name = nameField.getText();
            statusLabel.setText("");
            // Checks stop at the first failure, so for "ab" only the length message is shown and
            // the later checks never run.
            if (name.length() < 3) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name must have at least 3 characters");
                return false;
            }
            if (!NumberFormatter.isValidName(name,true,true)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Spaces and special characters other than '-' and '_' are not allowed");
                return false;
            }
            if (NumberFormatter.startsWithLetterOrDigit(name) == false) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name must start with a letter or number");
                return false;
            }
            // Every listed project type resolves to the same default path. A null projectType
            // leaves root empty, so path becomes "/" followed by the name.
            String root = "";
            if (projectType == ProjectType.Statics) {
                root= AppContext.getDefaultPath();
            }
            else if (projectType == ProjectType.AVO) {
                root= AppContext.getDefaultPath();                   
            }
            else if (projectType == ProjectType.Volume) {
                root= AppContext.getDefaultPath();
            }
            else if (projectType == ProjectType.Velocity) {
                root= AppContext.getDefaultPath();
            }
            else if (projectType == ProjectType.Geometry) {
                root= AppContext.getDefaultPath();
            }
            else if (projectType == ProjectType.Residual) {
                root= AppContext.getDefaultPath();
            }
            String path = root+"/" + name;

            String filePathAndName = path;
            // Only Statics and Residual projects get a file extension. For Statics, the name
            // "line-1" gives root/line-1 and root/line-1.xtref, and both must be absent to pass.
            if (projectType == ProjectType.Statics) {
                filePathAndName = path + ".xtref";
            }
            else if (projectType == ProjectType.Residual) {
                filePathAndName = path + ".xtrsd";
            }

            // The path is shown before the existence checks, so the user sees the target even when
            // it is rejected.
            pathLabel.setText(filePathAndName);
            if (!FileUtils.exists(root)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Parent path does not exist");
                return false;
            }
            if (FileUtils.exists(path)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Project path already exists");
                return false;
            }
            if (FileUtils.exists(filePathAndName)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Project path already exists");
                return false;
            }

            statusLabel.setForeground(Color.blue);
            statusLabel.setText("Name looks okay");

            return true;
        } catch (Exception E) {
            ErrorLogger.log(E);
            // Only the text changes here, so the label keeps the colour from the previous result.
            statusLabel.setText("Exception thrown - check messages");
        }
        return false;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            valid = validateName();
            changeSupport.notifyListeners(this,null);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            valid = validateName();
            changeSupport.notifyListeners(this,null);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            valid = validateName();
            changeSupport.notifyListeners(this,null);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Disables both the field and the widget itself; enableInput reverses both.
     */
    public void disableInput() {
        try {
            nameField.setEnabled(false);
            setEnabled(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void enableInput() {
        try {
            nameField.setEnabled(true);
            setEnabled(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public boolean isNameValid() {
        return valid;
    }

}
