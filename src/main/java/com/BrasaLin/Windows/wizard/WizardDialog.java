/*
 * Runs a modal, multi-step dialog that shows a list of pages one at a time in a CardLayout, with
 * Cancel, Previous and Next/Finish buttons. Pages that implement WizardPage get lifecycle
 * callbacks: reset when start runs, enterPage each time they are shown, canAdvance before Next,
 * and leavePage before moving away. A page can also end the dialog by broadcasting the string
 * FinishWizard through its notifier. Callers call start, which blocks until the dialog closes, and
 * then read completed.
 */
package com.BrasaLin.Windows.wizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class WizardDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
	/**
	 * True only after Finish on the last page or a FinishWizard notice; start and Cancel set it
	 * back to false, and closing the window leaves it false.
	 */
	public boolean completed = false;
	/**
	 * Set only by a FinishWizard notice; start does not clear it, so it stays true on later runs.
	 */
	public boolean finishRequested = false;

	/**
	 * Pairs a page component with the title shown above it and the name under which the CardLayout
	 * shows it.
	 */
	public static class Page
	{
		public JComponent component;
		public String title;
		public String cardName;

		public Page(JComponent component_, String title_, String cardName_)
		{
			this.component = component_;
			this.title = title_;
			this.cardName = cardName_;
		}
	}

	protected ArrayList<Page> pages;
	/**
	 * Index into pages of the shown card, kept within 0 to pages.size()-1 by the Next and Previous
	 * handlers.
	 */
	protected int currentPage = 0;

	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();

	protected JLabel titleLabel = new JLabel("", JLabel.CENTER);
	protected JLabel pageCountLabel = new JLabel("", JLabel.CENTER);

	protected JButton nextButton;
	protected JButton previousButton;
	protected JButton cancelButton;

	public WizardDialog(ArrayList<Page> pages_, String title_, int width, int height)
	{
		this(pages_, title_, width, height, false);
	}

	/**
	 * The dispose flag chooses whether closing the window disposes the dialog or only hides it.
	 * Errors during construction are logged, not thrown, so the dialog may come out partly built.
	 */
	public WizardDialog(ArrayList<Page> pages_, String title_, int width, int height, boolean dispose )
	{
		try
		{

			getContentPane().setLayout(new BorderLayout());
			pages = pages_;

			cardPanel.setLayout(cardLayout);

			titleLabel.setBorder( BorderFactory.createRaisedBevelBorder());
			titleLabel.setForeground(Color.blue);
			LayoutHelper.adjustFont(titleLabel, 3);


			LinearLayoutWidget topPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			topPanel.addComponent(titleLabel, 0);
			topPanel.addComponent(cardPanel, 10);

			// Each page becomes a card keyed by its cardName, and the dialog subscribes to the
			// notifier of each WizardPage that has one, so onChange hears FinishWizard.
			for (Page p: pages_) {
				cardPanel.add(p.component, p.cardName);

				if (p.component instanceof WizardPage)
				{
					WizardPage wp = (WizardPage)p.component;
					if (wp.getNotifier() != null) {
						wp.getNotifier().addListener(this);
					}
				}
			}

			LinearLayoutWidget controlPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

			cancelButton = controlPanel.addButton("Cancel", this, 0);
			controlPanel.addComponent(pageCountLabel, 10);
			previousButton = controlPanel.addButton("Previous <<", this, 0);
			nextButton = controlPanel.addButton("Next >>", this, 0);


			getContentPane().add(topPanel, BorderLayout.CENTER);
			getContentPane().add(controlPanel, BorderLayout.SOUTH);

			// Sets the labels and buttons for the first page before the dialog is shown, while
			// currentPage is still 0.
			showCurrentPage();

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			if( dispose )
				setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			else
				setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
			this.setSize(width, height);
			setLocationRelativeTo(null);
			setTitle(title_);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void start()
	{
		try
		{
			completed = false;
			for( Page page : pages) {
				if (page.component instanceof WizardPage) {
					WizardPage wp = (WizardPage)page.component;
					wp.reset();
				}
			}

			currentPage=0;
			showCurrentPage();
			for( Page page : pages) {
				if (page.component instanceof WizardPage) {
					WizardPage wp = (WizardPage)page.component;
					wp.reset();
				}
			}

			// The dialog is application-modal, so this call returns only once the dialog is hidden
			// or disposed.
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex)
		{

			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onChange(Object sender, Object parameter)
	{
		try
		{
			if (parameter != null && parameter instanceof String)
			{
				String command = (String)parameter;
				// Any other string, or a parameter that is not a string, is ignored.
				if( command.equalsIgnoreCase("FinishWizard")) {
					completed = true;
					finishRequested = true;
					dispose();
				}
			}
		}
		catch (Exception ex)
		{

			ErrorLogger.log(ex);
		}
	}

	protected void showCurrentPage()
	{
		try
		{

			// Shows a one-based position: currentPage 1 with 3 pages gives "2 of 3".
			pageCountLabel.setText( String.format("%d of %d", currentPage + 1, pages.size()));

			// On the last page Next becomes Finish; with 3 pages that is index 2.
			if( currentPage >= pages.size() - 1)
				nextButton.setText("Finish");
			else
				nextButton.setText("Next >>");
			previousButton.setEnabled(currentPage >= 1);

			titleLabel.setText(pages.get(currentPage).title);

			cardLayout.show(cardPanel, pages.get(currentPage).cardName);

			// enterPage runs on every showing, including a return via Previous.
			if (	pages.get(currentPage).component instanceof WizardPage) {
				WizardPage wp = (WizardPage)pages.get(currentPage).component;
				wp.enterPage();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Cancel does not return, but none of the later branches match its source, so nothing
			// else runs.
			if (event.getSource() == cancelButton) {
				completed = false;
				dispose();
			}

			// A page can veto Next by returning false from canAdvance, and then leavePage is
			// skipped too; Previous is never vetoed.
			if ((event.getSource() == nextButton) && pages.get(currentPage).component instanceof WizardPage){
				WizardPage wp = (WizardPage)pages.get(currentPage).component;
				if( ! wp.canAdvance())
					return;
			}


			if ((event.getSource() == nextButton) || (event.getSource() == previousButton))
			{
				if (pages.get(currentPage).component instanceof WizardPage)
				{
					WizardPage wp = (WizardPage)pages.get(currentPage).component;
					wp.leavePage();
				}
			}

			if (event.getSource() == nextButton) {
				if (currentPage < pages.size() - 1) {
					currentPage++;
					showCurrentPage();
				} else {
					// completed is set before dispose so the caller sees it when start returns.
					completed = true;
					dispose();
				}
				return;
			}

			if (event.getSource() == previousButton) {

				if (currentPage >= 1) {
					currentPage--;
					showCurrentPage();
				}
				return;
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}


}
