/*
 * Shows a modal window around a LinearMoveoutTrendWidget_Picks chart, with buttons to apply,
 * cancel, export the trend to CSV or fixed-width text, run the interpolated-curve computation, and
 * copy a screenshot of the dialog to the system clipboard. The constructor builds the layout and
 * calls setVisible(true); since the dialog is application-modal, that call blocks until the window
 * is disposed. actionPerformed sends each button to the widget or to a helper. Apply calls
 * reloadPicks on the widget, broadcasts MoveoutTrendModified, then closes. The private
 * ImageTransferable wraps the captured image so the clipboard can hand it out as an image flavor.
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
 * A dialog window for displaying and editing the linear moveout trend of the picks.
 */
public class LinearMoveoutTrendPicksDialog extends JDialog implements ChangeListener2, ClipboardOwner, ActionListener
{
    protected RefractionProject project;
    /**
     * Chart holding the trend data; every apply, export and curve action is delegated to it.
     */
    protected LinearMoveoutTrendWidget_Picks moveoutTrendWidget;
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
    public LinearMoveoutTrendPicksDialog()
    {
        try
        {
            // Shared RefractionProject instance, fetched once at construction.
            this.project = RefractionProject.getInstance();

            // Configure the main window
            getContentPane().setLayout(new BorderLayout());

            // Initialize the moveout chart
            this.moveoutTrendWidget = new LinearMoveoutTrendWidget_Picks();

            // Build the status label
            LayoutHelper.setFontStyle(statusLabel, 2);

            // Add buttons
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addComponent(applyButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            // The status label is the only bar item given a nonzero weight (10); it sits between
            // Apply/Cancel and the export and capture buttons.
            buttonPanel.addComponent(statusLabel, 10);
            buttonPanel.addComponent(exportSlbButton, 0);
            buttonPanel.addComponent(exportCsvButton, 0);
            buttonPanel.addComponent(selectCurveButton, 0);
            buttonPanel.addComponent(screencaptureButton, 0);

            // All six buttons feed the same actionPerformed, which tells them apart by event
            // source.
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

            // Application modality makes setVisible(true) below block, so the constructor returns
            // only after the dialog is closed.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            // A fixed 1050x850 size is set directly instead of calling pack().
            setSize(1050, 850);
            setTitle("Linear moveout trend");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            // Construction errors are logged and not rethrown.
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
        // Always succeeds; the constructor calls this but ignores the result.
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
                // reloadPicks completes before the broadcast; the dialog is the sender and no data
                // is attached.
                moveoutTrendWidget.reloadPicks();
                Broadcaster.broadcast(Broadcaster.BroadcastEvent.MoveoutTrendModified, this, null);
                // No return after dispose(); the remaining source checks all fail for the Apply
                // button, so the handler ends anyway.
                dispose();
            }

            // Export a CSV
            if (ae.getSource() == exportCsvButton)
            {
                // A returned name shorter than three characters is treated as no choice and
                // nothing is exported; an empty string, for example, stops here.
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
                // Cancel only disposes; nothing is reloaded or broadcast.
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
            // Errors from any button action are logged; the dialog stays open unless dispose() had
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
            // getBounds of a top-level window is in screen coordinates, so Robot captures exactly
            // the dialog's on-screen area, including anything drawn over it at that moment.
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(rect);

            // Copy to clipboard
            ImageTransferable imageTransferable = new ImageTransferable(image);
            // The dialog registers as clipboard owner, so lostOwnership is called on it once
            // another copy replaces the image.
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
            moveoutTrendWidget.ensureTrendComputed();
        }
        catch (Exception ex)
        {
            // Failures in the trend computation are logged and the dialog remains open.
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
         * Image returned by getTransferData; set once in the constructor.
         */
        Image image;

        public ImageTransferable(Image _image)
        {
            image = _image;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            // Only the image flavor is served, and only when an image is present; any other
            // flavor, or a null image, throws UnsupportedFlavorException.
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
            // A new one-element array is built on each call, so a caller changing it does not
            // affect later calls.
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            // Checks against the same list getTransferDataFlavors returns, so the two methods
            // always agree.
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavor.equals(flavors[i])) return true;
            }
            return false;
        }
    }
}
