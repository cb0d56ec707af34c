/*
 * Shows a label whose icon is a coloured flag chosen through setFlag.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.BrasaLin.graphics.IconFactory;

import javax.swing.JLabel;

/*----------------------------  
		  Sequence_ListItemWidget.java
		  ---------------------------- 
Label that shows a coloured flag icon on the left of its text.
 
 */

public class Sequence_ListItemWidget extends JLabel {

/**
 * These are the flag colours the label can show; a new label starts at None.
 */
public enum FlagColor {
	None,
	RedFlag,
	GreenFlag,
	BlueFlag,
	YellowFlag
	};
	
/* ****************************************
 *             Members
 **************************************** */
 
protected FlagColor flag = FlagColor.None;

/* ****************************************
 *             Methods
 **************************************** */

public Sequence_ListItemWidget()
{
// An opaque label paints its own background.
setOpaque(true);
}

public void setFlag(FlagColor f)
{
try {

	// Returns early when the flag is unchanged, so setting the same colour again does not reset
	// the icon.
	if( f == this.flag ) return;
	
	this.flag = f;
	
	if( flag == FlagColor.RedFlag ) {
		setIcon( IconFactory.flagRedIcon() );
		}
	else if( flag == FlagColor.GreenFlag ) {
		setIcon( IconFactory.flagGreenIcon() );
		}
	else if( flag == FlagColor.YellowFlag ) {
		setIcon( IconFactory.flagYellowIcon() );
		// Only the yellow flag repaints the whole label at once instead of waiting for the normal
		// queued repaint.
		paintImmediately(0,0,getSize().width, getSize().height);
		}
	else if( flag == FlagColor.BlueFlag ) {
		setIcon( IconFactory.flagBlueIcon() );
		}
	
} catch(Exception ex) { ex.printStackTrace(); }
}

}
