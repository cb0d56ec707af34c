/*
 * Vertical panel that offers a mouse tracking mode for trace spectra, with one area for a complete
 * trace and one for part of a trace. Callers read the radio selection through isMoveTracking and
 * isClickTracking. setTrace only records the trace to show.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TraceFrequencyWidget extends LinearLayoutWidget  {

    /**
     * Empty JPanel subclass; both spectrum areas are instances of it.
     */
    protected class SpectrumPanel extends JPanel {
    }



    protected SpectrumPanel completeSpectrum = new SpectrumPanel();
    protected SpectrumPanel partSpectrum = new SpectrumPanel();

    protected RadioPanel trackingModeRadio;

    protected Trace selectedTrace;

    public boolean isMoveTracking() {
        // Index 1 is the second radio label, "Show spectrum on mouse moves". At index 0, "Do not
        // display trace spectrum", both this method and isClickTracking return false.
        return (trackingModeRadio.getSelectedIndex() == 1);
    }


    public boolean isClickTracking() {
        return (trackingModeRadio.getSelectedIndex() == 2);
    }


    /**
     * Only stores the trace; neither spectrum panel is repainted here.
     */
    public void setTrace(Trace tr) {
        try {
            this.selectedTrace = tr;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public TraceFrequencyWidget() {
        super(Orientation.Vertical, 0, null);
        try {

            trackingModeRadio = new RadioPanel(Orientation.Vertical, "Mouse tracking mode", "Do not display trace spectrum", "Show spectrum on mouse moves", "Show spectrum on mouse left-click");
            addComponent(trackingModeRadio, 0);

            JLabel completeTraceLabel = new JLabel("Spectrum for complete trace");
            LayoutHelper.setFontStyle(completeTraceLabel, 3);
            completeTraceLabel.setForeground(Color.blue);
            addComponent(completeTraceLabel, 0);
            addComponent(completeSpectrum, 10);

            JLabel partTraceLabel = new JLabel("Spectrum for part of trace trace");
            LayoutHelper.setFontStyle(partTraceLabel, 3);
            partTraceLabel.setForeground(Color.blue);
            addComponent(partTraceLabel, 0);
            addComponent(partSpectrum, 10);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }
}
