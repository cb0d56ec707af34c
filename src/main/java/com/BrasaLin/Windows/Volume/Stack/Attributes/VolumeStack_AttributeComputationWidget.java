/*
 * Builds a horizontal split with a card panel of attribute widgets on the left and a
 * processing-sequence editor on the right. The editor's sequence object is passed to the
 * energy-absorption card, so both sides hold the same instance.
 */
package com.BrasaLin.Windows.Volume.Stack.Attributes;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Shared.CardWidget;
import com.BrasaLin.project2.Survey;

import java.awt.Color;

import javax.swing.JSplitPane;

public class VolumeStack_AttributeComputationWidget extends JSplitPane {
	protected CardWidget           card          = new CardWidget();
	protected Sequence_MainWidget sequenceWidget;
	protected Survey volume;
	protected EnsembleSource sequence;

	public VolumeStack_AttributeComputationWidget(Survey volume) {
		super(HORIZONTAL_SPLIT);

		try {
			this.volume = volume;

			sequenceWidget = new Sequence_MainWidget("VolumeAttributes", EnsembleSource.RunMode.Interactive);
			sequence       = sequenceWidget.getSequence();

			card.addCard("Energy absorption", new Attribute_FrequencyWidget(volume, sequence));

			LinearLayoutWidget layout = LinearLayoutWidget.create(3, null);
			layout.addLabel("Some attributes use a processing sequence", 0, 0).setForeground(Color.blue);
			layout.addComponent(sequenceWidget, 10);

			setRightComponent(layout);
			setLeftComponent(card);
			// A resize weight of 1 gives all extra width to the left card panel.
			setResizeWeight(1.0d);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
}
