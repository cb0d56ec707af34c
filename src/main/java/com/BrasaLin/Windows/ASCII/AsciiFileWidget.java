/*
 * Shows a text file as rows of fixed-width characters under a two-line column ruler, with a
 * line-number gutter on the left, and lets the user pick character ranges with the mouse. Painting
 * goes through an offscreen buffer that is fully redrawn only when needsRedraw is set; otherwise
 * the buffer is copied as is and the drag and selected-column overlays are drawn on top. A
 * left-button press to the right of the gutter starts a drag, dragging moves its end, and release
 * reports one-based first and last columns to the listener. A press in the gutter below the ruler
 * reports the clicked one-based line number instead.
 */
package com.BrasaLin.Windows.ASCII;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

public class AsciiFileWidget extends JPanel
	implements MouseListener, MouseMotionListener,MouseWheelListener {
	// Events
	public interface Listener {
		/**
		 * Columns are one-based and inclusive, so first is never greater than last.
		 */
		void onRangeSelected(AsciiFileWidget widget, int firstColumn, int lastColumn);

		void onRowClicked(AsciiFileWidget widget, int row);

		void onPainted(AsciiFileWidget widget);
	}

	// File state
	protected WeakReference<Listener> listener;
	protected String filePath = "";
	/**
	 * Holds the file's lines without line terminators; empty until loadFile reads a file.
	 */
	protected ArrayList<String> lines;

	/**
	 * Returns the live list that painting reads and loadFile clears, not a copy.
	 */
	public ArrayList<String> getLines() {
		return this.lines;
	}

	protected ColumnTableModel model;

	public AsciiFileWidget(Listener listener, ColumnTableModel model) {
		super();
		try {
			this.lines = new ArrayList<String>();
			this.model = model;
			// Held weakly, so the caller must keep its own strong reference to the listener.
			this.listener = new WeakReference<Listener>(listener);

			addMouseMotionListener(this);
			addMouseWheelListener(this);
			addMouseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// Layout variables
	protected String tensRuler = "000000000111111111122222222223333333333444444444455555555556666666666777777777788888888889999999999000000000011111111111";
	protected String onesRuler = "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";
	protected int gutterWidth = 6; // Character columns
	/**
	 * Recomputed on every full redraw from gutterWidth and the measured character width.
	 */
	protected int gutterPixels;// Pixels
	protected int rowHeight = 12;
	protected double charWidth = 2;
	protected BufferedImage buffer = new BufferedImage(7, 7,
		BufferedImage.TYPE_INT_ARGB);
	public boolean needsRedraw = true;
	public int visibleRows = 10;
	protected int firstRow = 0;
	protected Font font = new Font("Monospaced", Font.PLAIN, 16);

	public int getFirstRow() {
		return this.firstRow;
	}

	// Negative rows are clamped to 0
	public void setFirstRow(int row) {
		try {
			// There is no upper bound: rows past the end of the file are drawn as line numbers
			// with no text.
			this.firstRow = Math.max(row, 0);
			markDirty();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void markDirty() {
		needsRedraw = true;
		// Setting the flag before repaint makes the next paint rebuild the buffer rather than
		// reuse the old image.
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			// Recreate the buffer when the component size changes
			Dimension d = getSize();
			// The buffer starts at 7x7, so the first paint of any larger component always takes
			// this branch.
			if (buffer.getHeight() != d.height || buffer.getWidth() != d.width) {
				buffer = new BufferedImage(d.width, d.height,
					BufferedImage.TYPE_INT_ARGB);
				needsRedraw = true;
			}

			if (needsRedraw) {
				// Measure the font and redraw the whole buffer
				Graphics2D g2 = buffer.createGraphics();
				g2.setFont(font);
				g2.setColor(Color.white);
				g2.fillRect(0, 0, d.width, d.height);
				// The two extra pixels space the rows; visibleRows adds one row so a partly shown
				// last row still counts.
				rowHeight = 2 + g2.getFontMetrics().getHeight();
				visibleRows = 1 + d.height / rowHeight;
				// The average advance of the ruler string gives a fractional width per character,
				// e.g. 10.0 px, which makes gutterPixels = (int)(0.5 + 6 * 10.0) = 60.
				charWidth = ((double) g2.getFontMetrics().stringWidth(tensRuler))
					/ tensRuler.length();
				gutterPixels = (int) (.5 + gutterWidth * charWidth);

				// Draw the column ruler header
				g2.setColor(Color.lightGray);
				g2.fillRect(0, 0, d.width, 2 * rowHeight);
				g2.setColor(Color.blue);
				g2.drawString(tensRuler, gutterPixels, rowHeight);
				g2.drawString(onesRuler, gutterPixels, 2 * rowHeight);

				// Draw the line number gutter
				g2.setColor(Color.lightGray);
				g2.fillRect(0, 0, gutterPixels, d.height);

				// Draw the file rows
				int r = firstRow;
				// The first text row's baseline sits at three row heights, which puts it just
				// under the two ruler lines.
				for (int y = 3 * rowHeight; y < d.height; y += rowHeight) {

					String lineNumber = Integer.toString(r + 1);

					g2.setColor(Color.blue);
					g2.drawString(lineNumber, 0, y);
					g2.setColor(Color.black);

					if (r < lines.size()) {
						g2.drawString(lines.get(r), gutterPixels, y);
					}
					++r;
				}

				// Highlight the defined column ranges
				g2.setColor(rangeColor);
				for (ColumnTableModel.ColumnDefinition def : model.getColumns()) {
					if (def.firstByte < 1 || def.lastByte < 1)
						continue;
					// firstByte is one-based, hence the minus one: firstByte 1 starts exactly at
					// the gutter edge, and bytes 1..5 span five characters.
					int x = (int) (charWidth * (def.firstByte - 1 + gutterWidth));
					int w = (int) (charWidth * (def.lastByte - def.firstByte + 1));
					g2.fillRect(x, 2 * rowHeight, w, d.height);
				}
				// A full redraw drops any drag overlay that was in progress.
				dragging = false;
			}
			Graphics2D g2 = (Graphics2D) g;

			g2.drawImage(buffer, 0, 0, null);
			// anchorColumn and dragColumn are zero-based, so there is no minus one here, unlike
			// the one-based firstByte above.
			if (dragging) {
				int a = Math.min(anchorColumn, dragColumn);
				int b = Math.max(anchorColumn, dragColumn);
				g2.setColor(dragColor);
				g2.fillRect((int) (charWidth * (a + gutterWidth)), 0,
					(int) (charWidth * (b - a + 1)), d.height);
			}
			// The model's selected row is highlighted in its own colour over the buffer, and only
			// when its byte range is set.
			if (model.selectedRow >= 0 && model.selectedRow < model.getRowCount()) {
				ColumnTableModel.ColumnDefinition def = model.getColumns().get(model.selectedRow);
				if (def.firstByte >= 1 && def.lastByte >= 1) {
					g2.setColor(currentRowColor);
					int x = (int) (charWidth * (def.firstByte - 1 + gutterWidth));
					int w = (int) (charWidth * (def.lastByte - def.firstByte + 1));
					g2.fillRect(x, 2 * rowHeight, w, d.height);
				}
			}
			needsRedraw = false;
			// Runs after every paint, including the quick ones that only reuse the buffer.
			this.listener.get().onPainted(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// Drag tracking variables
	protected Color dragColor = new Color(128, 128, 128, 128);
	protected Color rangeColor = new Color(255, 255, 128, 64);
	protected Color currentRowColor = new Color(122, 122, 255, 64);

	protected boolean dragging = false;
	protected int anchorColumn = 0;
	protected int dragColumn = 0;

	public void loadFile(String filePath) {
		try {
			this.filePath = filePath;

			lines.clear();
			firstRow = 0;
			// A missing file leaves the list empty and returns without a repaint.
			if (!FileUtils.exists(this.filePath))
				return;
			File f = new File(this.filePath);
			BufferedReader r = new BufferedReader(new FileReader(filePath));
			String line = r.readLine();
			while (line != null) {
				lines.add(line);
				line = r.readLine();
			}
			r.close();
			this.needsRedraw = true;
			repaint();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		try {
			if (dragging) {
				// anchorColumn and dragColumn hold zero-based character columns under the pointer.
				// Positions left of the text clamp to 0.
				dragColumn = (int) ((event.getX() - gutterPixels) / charWidth);
				if (dragColumn < 0)
					dragColumn = 0;
				dragging = true;
				// Keeps the buffer and redraws only the drag overlay, so dragging does not rebuild
				// the whole image.
				needsRedraw = false;
				repaint();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		try {

			// Handle mouse wheel scrolling
			if (mwe.getWheelRotation() < 0) {
				// Each wheel notch scrolls five rows; the top is clamped at row 0.
				firstRow -= 5;
			} else {
				firstRow += 5;
			}
			if (firstRow < 0) {
				firstRow = 0;
			}

			dragging = true;
			needsRedraw = true;
			repaint();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {

	}

	@Override
	public void mouseEntered(MouseEvent event) {
		try {

			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent mouseEvent) {
		try {
			if (mouseEvent.getButton() != MouseEvent.BUTTON1)
				return;

			// Example: with gutterPixels 60 and charWidth 10, a press at x = 85 anchors zero-based
			// column 2, reported as column 3 on release.
			if (mouseEvent.getX() > gutterPixels) {
				anchorColumn = (int) ((mouseEvent.getX() - gutterPixels) / charWidth);
				dragColumn = anchorColumn;
				dragging = true;
				needsRedraw = false;
				repaint();
				return;
			}
			if (mouseEvent.getY() > 2 * rowHeight) {
				// Example: rowHeight 20, firstRow 0 and y = 65 give 1 + 0 + 45/20 = 3, the
				// one-based number drawn on that row.
				int row = 1 + firstRow
					+ (mouseEvent.getY() - 2 * rowHeight) / rowHeight;
				listener.get().onRowClicked(this, row);
				System.out.println("row = " + row);
				{
					return;
				}
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		try {
			if (dragging) {
				// Adding one turns the zero-based drag columns into one-based columns for the
				// listener.
				int first = 1 + Math.min(anchorColumn, dragColumn);
				int last = 1 + Math.max(anchorColumn, dragColumn);
				// dragging is cleared before the listener runs, so a repaint it triggers does not
				// draw a stale overlay.
				dragging = false;
				needsRedraw = true;
				repaint();
				listener.get().onRangeSelected(this, first, last);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
