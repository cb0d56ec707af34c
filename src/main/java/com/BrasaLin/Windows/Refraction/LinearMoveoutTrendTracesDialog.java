/*
 * Shows a modal window around a LinearMoveoutTrendWidget_Traces chart, with buttons to apply,
 * cancel, export to CSV or fixed-width text, run the interpolated-curve computation, and copy a
 * screenshot of the dialog to the clipboard. The extended flag is passed to the widget and widens
 * the window. As with the other dialogs, the constructor ends with setVisible(true), which blocks
 * until disposal because the dialog is application-modal. actionPerformed routes each button by
 * event source; Apply calls reloadModel on the widget, broadcasts MoveoutTrendModified, then
 * closes. Captured images reach the clipboard through the private ImageTransferable.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * A dialog window for displaying and editing the linear moveout trend of the traces.
 */
public class LinearMoveoutTrendTracesDialog extends JDialog implements ChangeListener2, ClipboardOwner, ActionListener
{
    protected RefractionProject project;
    /**
     * Chart built with the constructor's extended flag; all apply, export and curve actions go
     * through it.
     */
    protected LinearMoveoutTrendWidget_Traces moveoutTrendWidget;
    protected JLabel statusLabel = new JLabel("", JLabel.CENTER);
    protected JButton applyButton = new JButton("Apply changes");
    protected JButton cancelButton = new JButton("Cancel");
    protected JButton screencaptureButton = new JButton("Screencapture");
    protected JButton selectCurveButton = new JButton("Select interpolated curve");
    protected JButton exportCsvButton = new JButton("Export to CSV file");
    protected JButton exportSlbButton = new JButton("Export to SLB file");

    /**
     * Initialize component
     */
    public LinearMoveoutTrendTracesDialog(boolean extended)
    {
        try
        {
            // Shared RefractionProject instance, fetched once at construction.
            this.project = RefractionProject.getInstance();

            // Configure the main window
            getContentPane().setLayout(new BorderLayout());

            // Initialize the moveout chart
            this.moveoutTrendWidget = new LinearMoveoutTrendWidget_Traces(extended);

            // Build the status label
            LayoutHelper.setFontStyle(statusLabel, 2);

            // Add buttons
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addComponent(applyButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            // The status label is the only bar item with a nonzero weight (10), placed between
            // Apply/Cancel and the export and capture buttons.
            buttonPanel.addComponent(statusLabel, 10);
            buttonPanel.addComponent(exportSlbButton, 0);
            buttonPanel.addComponent(exportCsvButton, 0);
            buttonPanel.addComponent(selectCurveButton, 0);
            buttonPanel.addComponent(screencaptureButton, 0);

            // All six buttons share actionPerformed, which compares the event source against each
            // field.
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            screencaptureButton.addActionListener(this);
            selectCurveButton.addActionListener(this);
            exportCsvButton.addActionListener(this);
            exportSlbButton.addActionListener(this);

            // Assemble main frame
            getContentPane().add(moveoutTrendWidget, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Perform validation
            validateInput();

            // Application modality makes setVisible(true) below block until the dialog is
            // disposed.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            // Extended mode is 300 pixels wider: 1350x850 instead of 1050x850.
            if (extended == true)
                setSize(1350, 850);
            else
                setSize(1050, 850);
            setTitle("Linear moveout trend");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            // Construction errors are logged and not rethrown, so the caller still receives an
            // instance.
            ErrorLogger.log(ex);
        }
    }

    /**
     * Performs input data validation
     * 
     * @return true
     */
    protected boolean validateInput()
    {
        // Always succeeds; its result is not used by the constructor.
        return true;
    }

    @Override
    public void onChange(Object sender, Object data)
    {
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // Apply changes and exit
            if (ae.getSource() == applyButton)
            {
                // reloadModel completes before the MoveoutTrendModified broadcast, which names
                // this dialog as sender and carries no data.
                moveoutTrendWidget.reloadModel();
                Broadcaster.broadcast(Broadcaster.BroadcastEvent.MoveoutTrendModified, this, null);
                // No return after dispose(); later source checks do not match the Apply button, so
                // the handler ends after this block.
                dispose();
            }

            // Export a CSV
            if (ae.getSource() == exportCsvButton)
            {
                // A name shorter than three characters is treated as no file chosen and the export
                // is skipped; an empty string, for example, returns here.
                String fileName = FileDialogs.chooseFile("csv");
                if (fileName.length() < 3) return;

                moveoutTrendWidget.exportCsv(fileName);
                return;
            }

            if (ae.getSource() == exportSlbButton)
            {
                // Fixed-width export uses a "txt" filter and the same three-character cut-off.
                String fileName = FileDialogs.chooseFile("txt");
                if (fileName.length() < 3) return;

                moveoutTrendWidget.exportFixedWidth(fileName);
                return;
            }

            // Discard changes and exit
            if (ae.getSource() == cancelButton)
            {
                // Cancel disposes without calling the widget or broadcasting.
                dispose();
                return;
            }

            // Generate a screen capture
            if (ae.getSource() == screencaptureButton)
            {
                captureScreen();
                return;
            }

            // Select the interpolated curve
            if (ae.getSource() == selectCurveButton)
            {
                selectInterpolatedCurve();
                return;
            }
        }
        catch (Exception ex)
        {
            // Any error from a button action is logged; the dialog stays open unless dispose() had
            // already run.
            ErrorLogger.log(ex);
        }
    }

    /**
     * Generate the screen capture to clipboard
     */
    protected void captureScreen()
    {
        try
        {
            // Generate a screenshot image
            Rectangle rect = this.getBounds();
            // The window's bounds are in screen coordinates, so Robot grabs the dialog's on-screen
            // rectangle, including any window lying over it.
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(rect);

            // Copy to clipboard
            ImageTransferable imageTransferable = new ImageTransferable(image);
            // Passing this as owner means lostOwnership is called on the dialog when another copy
            // replaces the image.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageTransferable, this);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Select the interpolated curve
     */
    protected void selectInterpolatedCurve()
    {
        try
        {
            // Ensure that the moveout trend has been computed
            moveoutTrendWidget.ensureModelComputed();
        }
        catch (Exception ex)
        {
            // Failures in the computation are logged; the dialog remains open.
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handle clipboard
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }

    /**
     * Image copier class
     */
    private class ImageTransferable implements Transferable
    {
        /**
         * Image returned by getTransferData; assigned once in the constructor.
         */
        Image image;

        public ImageTransferable(Image _image)
        {
            image = _image;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            // Serves only the image flavor and only when an image exists; other flavors or a null
            // image throw UnsupportedFlavorException.
            if (flavor.equals(DataFlavor.imageFlavor) && image != null)
            {
                return image;
            }
            else
            {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            // A new one-element array is created per call, so changes a caller makes to it are not
            // seen by later calls.
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            // Uses the same list that getTransferDataFlavors returns, so both methods stay
            // consistent.
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavor.equals(flavors[i])) return true;
            }
            return false;
        }
    }
}
