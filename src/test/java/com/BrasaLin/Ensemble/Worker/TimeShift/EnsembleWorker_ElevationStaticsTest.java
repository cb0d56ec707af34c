package com.BrasaLin.Ensemble.Worker.TimeShift;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/** The worker's settings panel, as the worker editor shows it: its sliders report to the worker. */
class EnsembleWorker_ElevationStaticsTest {

	@Test
	void panelStacksItsSlidersAndAMovedSliderChangesTheWorkersParameter() throws Exception {
		EnsembleWorker_ElevationStatics worker = new EnsembleWorker_ElevationStatics();
		JFrame frame = new JFrame();
		frame.add(worker.getPanel());
		frame.pack();
		frame.setSize(500, 400);
		frame.validate();

		// one column, elevation above velocity, each as wide as the panel allows
		assertTrue(worker.velocitySlider.getY() >= worker.elevationSlider.getY() + worker.elevationSlider.getHeight());
		assertTrue(worker.velocitySlider.getWidth() > 250);

		JSlider slider = findSlider(worker.velocitySlider);
		slider.setValue(slider.getMaximum());
		assertEquals(20000.0, worker.velocitySlider.getValue(), 1e-9);
		assertEquals(20000.0, worker.parameters.getDouble("Velocity", 0.0), 1e-9);

		// halfway along a linear slider from 1000 to 20000
		slider.setValue((slider.getMinimum() + slider.getMaximum()) / 2);
		assertEquals(10500.0, worker.parameters.getDouble("Velocity", 0.0), 1e-9);
		frame.dispose();
	}

	private static JSlider findSlider(Container container) {
		for (Component c : container.getComponents())
			if (c instanceof JSlider) return (JSlider) c;
		throw new AssertionError("no slider");
	}
}
