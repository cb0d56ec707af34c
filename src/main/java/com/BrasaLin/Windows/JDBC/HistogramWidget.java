package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Provides a linear widget to display and fields for histogram bucket
 * configuration. */
//********************************************************

public class HistogramWidget
	extends LinearLayoutWidget
	implements ActionBroadcaster.ChangeListener2, ActionListener
{

	//*************************************************************************
	//** class HistogramBuckets
	//*************************************************************************
	/** Has a list of counts for values that lie within a bucket. */

	protected class HistogramBuckets
	{
		public double minValue = -100.0;
		public double maxValue = 100.0;
		/**
		 * Default: 201 bins over [-100, 100], each 200/201 wide.
		 */
		public int[] counts = new int[201];
		public int maxCount = 0;


		//*************************************************************************
		//** configure()
		//*************************************************************************
		/** Sets the allowed range of values and optionally, the number of bins.
		 * Each bin's count will be set to zero.
		 */

		public void configure(double minValue, double maxValue, int binCount)
		{
			try{
				// The array is replaced only when the count differs, and the new count is kept
				// within 30..500, e.g. 21 becomes 30.
				if (binCount != counts.length)
				{
					// limit the number of bins to a realistic range
					binCount = Math.min(Math.max(binCount, 30), 500);
					counts = new int[binCount];
				}
				this.minValue = minValue;
				// Max is kept at least 0.001 above min so the width in addValue is never zero or
				// negative, e.g. min = max = 5 gives max 5.001.
				maxValue = Math.max(maxValue, minValue + .001);
				this.maxValue = maxValue;
				// Counts are zeroed even when the array is kept.
				for (int i=0; i<counts.length; i++)
					counts[i] = 0;

			}catch (Exception ex){
				ex.printStackTrace();
			}
		}


		//*************************************************************************
		//** addValue()
		//*************************************************************************
		/** Adds one to the count of the corresponding bucket. */

		public void addValue(double x)
		{
			try{
				// Values outside [min, max] are dropped; both ends are accepted.
				if (x < minValue)
					return;
				if (x > maxValue)
					return;

				// Example: min -100, max 100, 201 bins and x = 0 give 201 * 100 / 200 = 100.5, so
				// bin 100. x = max gives counts.length.
				int b = (int)(counts.length * (x - minValue) / (maxValue - minValue));
				b = Math.max(0, b);
				// Clamps x = max into the last bin.
				b = Math.min(b, counts.length - 1);
				counts[b]++;

			}catch (Exception ex){
				ex.printStackTrace();
			}
		}


		//*************************************************************************
		//** updateMaxCount()
		//*************************************************************************
		/** Updates the max count field from the array of counts. */

		public void updateMaxCount()
		{
			try{
				// Must run after values are added and before painting, since maxCount sets the
				// vertical scale.
				maxCount = 0;
				for (int i=0; i<counts.length; i++)
				{
					maxCount = Math.max(maxCount, counts[i]);
				}

			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	// End of class HistogramBuckets
	
	
	//*************************************************************************
	//** class HistPaintWidget
	//*************************************************************************
	/** Draws the histogram bar plot. Holds the buckets object that has counts
	 * to display. */

	protected class HistPaintWidget
		extends JPanel
	{
		protected HistogramBuckets buckets = new HistogramBuckets();
		/**
		 * False paints a blank white panel instead of the plot.
		 */
		public boolean hasData = true;

		//*************************************************************************
		//** Constructor
		//*************************************************************************
		/** Provides the buckets that have counts to draw when this panel is
		 * repainted.
		 */

		public HistPaintWidget(HistogramBuckets b)
		{
			this.buckets = b;
		}


		protected void paintBlank(Graphics g)
		{
			try{

				Dimension d = getSize();
				Graphics2D g2 = (Graphics2D)g;

				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, d.width, d.height);

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}
		}

		//*************************************************************************
		//** paintComponent()
		//*************************************************************************
		/** Draws the plot values and coordinate lines on this panel.
		 */

		@Override
		public void paintComponent(Graphics g)
		{
			try{

				Dimension d = getSize();
				Graphics2D g2 = (Graphics2D)g;

				if (!hasData)
				{
					paintBlank(g);
					return;
				}
				g2.setColor(Color.LIGHT_GRAY);
				g2.fillRect(0, 0, d.width, d.height);

				// With no counts only the background is drawn; this also keeps dy below from
				// dividing by zero.
				if (buckets.maxCount <= 0)
					return;

				// Margins: 100 px left, 30 right, 20 top and 50 bottom for the axis labels. Plots
				// under 20 px in either direction are skipped.
				int x0 = 100;
				int x1 = d.width - 30;
				int graphWidth = x1 - x0;
				if (graphWidth < 20)
					return;

				int y0 = 20;
				int y1 = d.height - 50;
				int graphHeight = y1 - y0;
				if (graphHeight < 20)
					return;

				// Pixels per bin and per count, e.g. a 400 px width with 201 bins gives about 1.99
				// px per bin.
				double dx = (double)graphWidth / (double)(buckets.counts.length);
				double dy = (double)graphHeight / (double)(buckets.maxCount);

				// draw the bars
				g2.setColor(Color.BLUE);
				for (int b=0; b<buckets.counts.length; b++)
				{
					if (buckets.counts[b] <= 0)
						continue;

					// draw a bar (or at least its bottom edge) for this bin
					int x = x0 + (int)(dx * b);
					int barHeight = (int)(dy * buckets.counts[b]);
					// The width is 1 + dx so neighbouring bars touch even though x is truncated.
					g2.fillRect(x, y1 - barHeight, (int)(1 + dx), barHeight);
				}

				// draw horizontal axis
				double xRange = (buckets.maxValue - buckets.minValue);
				if (xRange < .0001)
					return;

				// Maps minValue to x0, e.g. range 200 and width 400 give xScale 1.995 and xOffset
				// 199.5, so -100 lands at 0.
				double xScale = (graphWidth - 1) / xRange;
				double xOffset = (double)0 - xScale * buckets.minValue;
				double dTick = TickSpacing.niceInterval(xRange, 10);

				// The first tick is minValue truncated toward zero to a multiple of dTick, e.g.
				// -95 with dTick 20 gives -80.
				double mark = (int)(buckets.minValue / dTick);
				mark *= dTick;
				g2.setFont(FontCache.smallFont);
				String label;
				int lineLen = 6;
				// Right edge of the last drawn label; the large negative start lets the first
				// label always draw.
				int tickLimit = -99999;
				int minTickSpace = 12;
				int textHeight = g2.getFontMetrics().getHeight();
				int textY = y1 + lineLen;

				g2.setColor(Color.BLACK);
				g2.drawLine(x0, y1, x1, y1);

				while (mark < buckets.maxValue)
				{
					label = NumberFormatter.format(mark, xRange, true);
					int x2 = x0 + (int)(mark * xScale + xOffset);

					// draw a vertical tick line
					g2.drawLine(x2, y1, x2, textY);
					int textWidth = g2.getFontMetrics().stringWidth(label);
					int textX = x2 - textWidth / 2;

					// Ticks are always drawn, but a label only when it starts at least 12 px past
					// the previous one.
					if (textX > tickLimit + minTickSpace)
					{
						// draw a number label for this vertical tic
						tickLimit = x2 + textWidth / 2;
						g2.drawString(label, textX, textY + textHeight);
					}
					mark += dTick;
				}

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}

		}
	}


	//*************************************************************************
	//** Major Components
	//*************************************************************************

	protected ActionBroadcaster listeners = new ActionBroadcaster();
	protected HistogramBuckets buckets = new HistogramBuckets();

	protected JTextField minField = new JTextField("-100");
	protected JTextField maxField = new JTextField("100");
	protected JTextField bucketCountField = new JTextField("201");

	protected RadioPanel scaleRadio;
	protected HistPaintWidget paintPanel;



	//*************************************************************************
	//** Constructor
	//*************************************************************************
	/** Creates a new instance of this class.
	 @param l The object that will be notified when this object's state changes.
	 */

	public HistogramWidget(ActionBroadcaster.ChangeListener2 l)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		try{
			// The listener may be null; then no one is notified.
			if (l != null)
				listeners.addListener(l);

			LinearLayoutWidget config = addHorizontalLayout(0, null, 0);
			config.addComponent(new JLabel("Minimum value"), 0);
			config.addComponent(minField, 1);
			config.addComponent(new JLabel("Maximum value"), 0);
			config.addComponent(maxField, 1);
			config.addComponent(new JLabel("Bucket count"), 0);
			config.addComponent(bucketCountField, 1);
			// Pressing Enter in a field only notifies listeners; the fields are read in
			// applySettings.
			minField.addActionListener(this);
			maxField.addActionListener(this);
			bucketCountField.addActionListener(this);

			// Index 0 is "Log scale" and 1 is "Linear scale"; onScaleChanged paints data only for
			// index 1.
			scaleRadio = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, null, "Log scale", "Linear scale");
			scaleRadio.getBroadcaster().addListener(this);
			config.addComponent(scaleRadio, 1);
			config.addSpacing(4);

			paintPanel = new HistPaintWidget(buckets);
			addComponent(paintPanel, 10);

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	// End of Constructor


	//*************************************************************************
	//** onChange()
	//*************************************************************************

	public void onChange(Object sourceObj, Object hint)
	{
		try{
			listeners.notifyListeners(this, null);

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}


	//*************************************************************************
	//** actionPerformed()
	//*************************************************************************

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try{
			listeners.notifyListeners(this, null);

		}catch (Exception ex){
			ex.printStackTrace();
		}	
	}


	//*************************************************************************
	//** onScaleChanged()
	//*************************************************************************

	public void onScaleChanged()
	{
		try{
			// The maximum count is refreshed before repainting because the plot's vertical scale
			// depends on it.
			buckets.updateMaxCount();
			paintPanel.hasData = (scaleRadio.getSelectedIndex() == 1);
			paintPanel.repaint();

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}


	//*************************************************************************
	//** applySettings()
	//*************************************************************************
	/** Configures the internal buckets object using the values in the
	 * fields. */

	public void applySettings()
	{
		try{
			double min = NumberParser.parseDouble(minField, -100.0, -1.0e+20, 1.0e+20);
			double max = NumberParser.parseDouble(maxField, 100.0, -1.0e+20, 1.0e+20);
			// Parsed within 21..401, and configure then enforces at least 30, so the result lies
			// in 30..401.
			int n = NumberParser.parseInt(bucketCountField, 201, 21, 401);
			buckets.configure(min, max, n);

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}


	//*************************************************************************
	//** addValue()
	//*************************************************************************
	/** Adds a value to the buckets. */

	public void addValue(double value)
	{
		// Neither maxCount nor the panel is updated here; onScaleChanged does both.
		buckets.addValue(value);
	}

}
// End of class HistogramWidget
